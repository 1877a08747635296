package sonar.fluxnetworks.common.integration.energy;

import java.math.BigInteger;
import java.util.Locale;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Energy type ids run from 0 to 8, and any other id is treated as FE. The four switches,
 * getFeRatio and getEnergyTypeName must keep the same id order or conversions and names drift
 * apart.
 */
public class EnergyTypeConverter {

    // Energy conversion ratios (1 unit of each type = X FE)
    public static final long FE_PER_RF = 10L;           // 1 RF = 10 FE
    public static final long FE_PER_MICRO_IE = 10L;     // 1 µI = 10 FE
    public static final long FE_PER_EU = 40L;           // 1 EU = 40 FE
    public static final long FE_PER_AE = 20L;           // 1 AE = 20 FE
    public static final long FE_PER_GJ = 6L;            // 1 GJ = 6 FE
    public static final long FE_PER_J = 4L;             // 1 J = 4 FE
    public static final long FE_PER_OP = 10L;           // 1 OP = 10 FE
    public static final long FE_PER_CTEU = 40L;         // 1 CTEU = 40 FE

    /**
     * Converts an amount in the specified energy type to FE as a long.
     * For large values, use convertToFEBigInt(BigInteger, int) instead.
     */
    public static long convertToFE(long amount, int energyType) {
        // Plain long multiplication wraps silently on overflow, for example 1e18 EU times 40.
        // Amounts that may exceed Long.MAX_VALUE / 40 belong in convertToFEBigInt. Example: 5 RF
        // gives 50 FE.
        switch (energyType) {
            case 0:
                return amount;
            case 1:
                return amount * FE_PER_RF;
            case 2:
                return amount * FE_PER_EU;
            case 3:
                return amount * FE_PER_MICRO_IE;
            case 4:
                return amount * FE_PER_AE;
            case 5:
                return amount * FE_PER_GJ;
            case 6:
                return amount * FE_PER_J;
            case 7:
                return amount * FE_PER_OP;
            case 8:
                return amount * FE_PER_CTEU;
            default:
                return amount; // FE by default
        }
    }

    /**
     * Converts an amount in the specified energy type to FE (returns BigInteger).
     * For large values that would overflow a long.
     */
    public static BigInteger convertToFEBigInt(BigInteger amount, int energyType) {
        switch (energyType) {
            case 0:
                return amount;
            case 1:
                return amount.multiply(BigInteger.valueOf(FE_PER_RF));
            case 2:
                return amount.multiply(BigInteger.valueOf(FE_PER_EU));
            case 3:
                return amount.multiply(BigInteger.valueOf(FE_PER_MICRO_IE));
            case 4:
                return amount.multiply(BigInteger.valueOf(FE_PER_AE));
            case 5:
                return amount.multiply(BigInteger.valueOf(FE_PER_GJ));
            case 6:
                return amount.multiply(BigInteger.valueOf(FE_PER_J));
            case 7:
                return amount.multiply(BigInteger.valueOf(FE_PER_OP));
            case 8:
                return amount.multiply(BigInteger.valueOf(FE_PER_CTEU));
            default:
                return amount; // FE by default
        }
    }

    /**
     * Converts an amount from FE as a long to the specified energy type.
     * For large values, use convertFromFEBigInt(BigInteger, int) instead.
     */
    public static long convertFromFE(long feAmount, int energyType) {
        // Integer division truncates toward zero, so the remainder is lost. Example: 95 FE gives 2
        // EU (80 FE) and drops 15 FE. Negative input rounds toward zero too: -95 gives -2.
        switch (energyType) {
            case 0:
                return feAmount;
            case 1:
                return feAmount / FE_PER_RF;
            case 2:
                return feAmount / FE_PER_EU;
            case 3:
                return feAmount / FE_PER_MICRO_IE;
            case 4:
                return feAmount / FE_PER_AE;
            case 5:
                return feAmount / FE_PER_GJ;
            case 6:
                return feAmount / FE_PER_J;
            case 7:
                return feAmount / FE_PER_OP;
            case 8:
                return feAmount / FE_PER_CTEU;
            default:
                return feAmount; // FE by default
        }
    }

    /**
     * Converts an amount from FE (BigInteger) to the specified energy type.
     * For large values that would overflow a long.
     */
    public static BigInteger convertFromFEBigInt(BigInteger feAmount, int energyType) {
        // BigInteger.divide truncates toward zero like the long version, so FE to a type and back
        // is not lossless for amounts that are not multiples of the ratio.
        switch (energyType) {
            case 0:
                return feAmount;
            case 1:
                return feAmount.divide(BigInteger.valueOf(FE_PER_RF));
            case 2:
                return feAmount.divide(BigInteger.valueOf(FE_PER_EU));
            case 3:
                return feAmount.divide(BigInteger.valueOf(FE_PER_MICRO_IE));
            case 4:
                return feAmount.divide(BigInteger.valueOf(FE_PER_AE));
            case 5:
                return feAmount.divide(BigInteger.valueOf(FE_PER_GJ));
            case 6:
                return feAmount.divide(BigInteger.valueOf(FE_PER_J));
            case 7:
                return feAmount.divide(BigInteger.valueOf(FE_PER_OP));
            case 8:
                return feAmount.divide(BigInteger.valueOf(FE_PER_CTEU));
            default:
                return feAmount; // FE by default
        }
    }

    /**
     * Converts an amount in the specified energy type to FE using BigNumber.
     *
     * @param amount The amount in the specified energy type
     * @param energyType The source energy type
     * @return BigNumber in FE
     */
    public static BigNumber convertToFE(BigNumber amount, int energyType) {
        // Null and zero both give a fresh zero BigNumber, so callers never get null back.
        if (amount == null) {
            return new BigNumber(0L);
        }

        if (amount.isZero()) {
            return new BigNumber(0L);
        }

        // Get the FE ratio for this energy type
        long feRatio = getFeRatio(energyType);

        // Special case for FE to FE (ratio = 1)
        if (feRatio == 1) {
            // Hands back deepCopy() instead of the argument, so the caller never gets its own
            // instance on this path. This path is also taken for unknown ids, whose ratio falls
            // back to 1.
            return amount.deepCopy();
        }
        
        // Multiply by the ratio
        return amount.multiplySmallInteger(feRatio);
    }

    /**
     * Converts an amount from FE to the specified energy type using BigNumber.
     *
     * @param feAmount The amount in FE
     * @param targetEnergyType The target energy type
     * @return BigNumber in the target energy type
     */
    public static BigNumber convertFromFE(BigNumber feAmount, int targetEnergyType) {
        if (feAmount == null) {
            return new BigNumber(0L);
        }

        if (feAmount.isZero()) {
            return new BigNumber(0L);
        }

        // Get the FE ratio for this energy type
        long feRatio = getFeRatio(targetEnergyType);

        // Special case for FE to FE (ratio = 1)
        if (feRatio == 1) {
            return feAmount.deepCopy();
        }
        
        // Divide by the ratio
        return feAmount.divideSmallInteger(feRatio);
    }
    
    /**
     * Gets the ratio of FE to the specified energy type.
     * This ratio represents how many FE equal 1 unit of the specified energy type.
     *
     * @param energyType The energy type
     * @return The number of FE equivalent to 1 unit of the specified energy type
     */
    private static long getFeRatio(int energyType) {
        // Returns 1 for FE and for every unknown id. The BigNumber overloads rely on that value to
        // take the copy-only path.
        switch (energyType) {
            case 0:
                return 1;
            case 1:
                return FE_PER_RF;
            case 2:
                return FE_PER_EU;
            case 3:
                return FE_PER_MICRO_IE;
            case 4:
                return FE_PER_AE;
            case 5:
                return FE_PER_GJ;
            case 6:
                return FE_PER_J;
            case 7:
                return FE_PER_OP;
            case 8:
                return FE_PER_CTEU;
            default:
                return 1; // FE by default
        }
    }

    /**
     * Returns display name for an energy type
     */
    public static String getEnergyTypeName(int energyType) {
        switch (energyType) {
            case 0:
                return "FE";
            case 1:
                return "RF";
            case 2:
                return "EU";
            case 3:
                return "µI";
            case 4:
                return "AE";
            case 5:
                return "GJ";
            case 6:
                return "J";
            case 7:
                return "OP";
            case 8:
                return "CTEU";
            default:
                return "FE";
        }
    }

    /**
     * Gets energy type from a string name.
     * Parses common aliases (case-insensitive) into energy type ids.
     * Unrecognized, null or blank input defaults to FE (0).
     */
    public static int getEnergyTypeFromName(String name) {
        // isBlank also catches whitespace-only names, which would otherwise strip to "" and reach
        // the default anyway.
        if (name == null || name.isBlank()) {
            return 0;
        }
        switch (name.strip().toUpperCase(Locale.ROOT)) {
            case "FE": return 0;
            case "RF": return 1;
            case "EU":
            case "GTEU": return 2;
            case "ΜI": // "µI" upper-cased: the micro sign becomes a capital mu
            case "UI":
            case "MICRO_IE":
            case "MICROIE":
            case "MICRO-IE": return 3;
            case "AE":
            case "AE2": return 4;
            case "GJ": return 5;
            case "J": return 6;
            case "OP": return 7;
            case "CTEU": return 8;
            default: return 0;
        }
    }
}
