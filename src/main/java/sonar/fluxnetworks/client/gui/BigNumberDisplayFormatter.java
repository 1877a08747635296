/*
 * Turns BigNumber energy values into short display text. A display string already in plain
 * scientific form is rounded to ten significant digits; otherwise the coefficient is printed with
 * an exponent rebuilt from the value's digit layers. readDecimalExponent collects the nonzero
 * digits of the six local layers and of the energy level's tag into a sparse position map.
 * SparseInteger turns that map into decimal scientific text, exactly up to 4096 bits and through a
 * base-ten logarithm above that. Exponents that themselves exceed ten digits are shortened the
 * same way and wrapped in parentheses.
 */
package sonar.fluxnetworks.client.gui;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Converts the native decimal-layer form into compact display text.
 */
public final class BigNumberDisplayFormatter {

    /**
     * Rounding precision of every mantissa, and the length above which an integer is rewritten in
     * scientific form.
     */
    private static final int SIGNIFICANT_DIGITS = 10;
    /**
     * First digit position of the energy level's layers; lower positions belong to the local
     * layers.
     */
    private static final int LOCAL_DIGIT_COUNT = BigNumber.EXPONENT_LAYER_COUNT * BigNumber.DIGITS_SIZE;
    private static final MathContext DISPLAY_CONTEXT = new MathContext(SIGNIFICANT_DIGITS, RoundingMode.HALF_UP);
    /**
     * Fifty digits keep the product of log10(2) and a huge bit count accurate far beyond the ten
     * digits shown.
     */
    private static final MathContext LOG_CONTEXT = new MathContext(50, RoundingMode.HALF_EVEN);
    private static final BigDecimal LOG10_TWO
            = new BigDecimal("0.30102999566398119521373889472449302676818988146211");
    /**
     * Matches a whole string: an optionally signed mantissa such as "1.5", "3." or ".5", then E
     * and a signed integer exponent; group 1 is the mantissa, group 2 the exponent.
     */
    private static final Pattern SIMPLE_SCIENTIFIC
            = Pattern.compile("^([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))E([+-]?\\d+)$");
    /**
     * Only the length of this array is read; the index is the layer number passed to localDigit.
     */
    private static final String[] LOCAL_LAYERS
            = { "m", "K", "digits", "maxCounter", "maxPlus1", "maxPlus2" };

    private BigNumberDisplayFormatter() {}

    public static String compactEnergy(BigNumber value) {
        if (value == null || value.isZero()) {
            return "0 FE";
        }

        String stored = stripUnit(value.toDisplayString());
        // The unit is stripped first so the pattern can match the bare number.
        Matcher scientific = SIMPLE_SCIENTIFIC.matcher(stored);
        if (scientific.matches()) {
            return normalizeScientific(scientific.group(1), scientific.group(2)) + " FE";
        }

        // Here the coefficient is rounded to ten digits and the exponent comes from the digit
        // layers, giving text such as "1.5E(2.3E45) FE".
        String coefficient = compactDecimal(value.getCoefficient());
        SparseInteger base10Exponent = readDecimalExponent(value);
        return coefficient + "E(" + base10Exponent.toRecursiveScientific() + ") FE";
    }

    public static String compactExponent(BigNumber value) {
        // A zero exponent returns "0" without scanning any layers.
        if (value == null || value.isZero() || value.isExponentZero()) {
            return "0";
        }
        return readDecimalExponent(value).toRecursiveScientific();
    }

    public static String compactEnergyLevel(BigNumber value) {
        if (value == null || value.isZero()) {
            return "0";
        }
        String expanded = value.getEnergyLevelString();
        // Plain digit strings are shortened to ten significant digits; any other expression is
        // compressed and cut to 34 characters.
        if (isUnsignedDecimal(expanded)) {
            return formatDecimalInteger(expanded);
        }
        return compactExpression(expanded, 34);
    }

    public static String compactExpression(String expanded, int maximumCharacters) {
        if (expanded == null || expanded.isBlank()) {
            return "0";
        }
        String compressed = expanded.replace(" x ", "*").replace(" + ", "+");
        // Example: a limit of 34 and a 40-character compressed string keep the first 31 characters
        // plus "...", exactly 34; Math.max keeps one character when the limit is 3 or less.
        if (compressed.length() <= maximumCharacters) {
            return compressed;
        }
        return compressed.substring(0, Math.max(1, maximumCharacters - 3)) + "...";
    }

    private static String normalizeScientific(String unscaledText, String exponentText) {
        BigDecimal unscaled = new BigDecimal(unscaledText).round(DISPLAY_CONTEXT).stripTrailingZeros();
        BigInteger exponent = new BigInteger(exponentText);
        // Rounding can carry into a second integer digit; one shift left with exponent plus one
        // restores a single leading digit, e.g. "9.9999999999E3" rounds to 10 and prints "1E4".
        if (unscaled.abs().compareTo(BigDecimal.TEN) >= 0) {
            unscaled = unscaled.movePointLeft(1).stripTrailingZeros();
            exponent = exponent.add(BigInteger.ONE);
        }

        String displayedExponent = exponent.toString();
        // Nonnegative exponents longer than ten digits are shortened and parenthesised, e.g.
        // "1.5E(1.234567899E11)".
        if (exponent.signum() >= 0 && displayedExponent.length() > SIGNIFICANT_DIGITS) {
            displayedExponent = formatDecimalInteger(displayedExponent);
            return plain(unscaled) + "E(" + displayedExponent + ")";
        }
        return plain(unscaled) + "E" + displayedExponent;
    }

    private static String compactDecimal(BigDecimal value) {
        return plain(value.round(DISPLAY_CONTEXT).stripTrailingZeros());
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros can leave a negative scale, as for 10 held as 1E+1; scale 0 keeps the
        // plain text a whole number.
        if (value.scale() < 0) {
            value = value.setScale(0);
        }
        return value.toPlainString();
    }

    private static String stripUnit(String display) {
        return display.endsWith(" FE") ? display.substring(0, display.length() - " FE".length()) : display;
    }

    /**
     * Collects the non-zero digits of the six local layers and of the energy level's layers into a sparse map
     * keyed by digit position.
     */
    private static SparseInteger readDecimalExponent(BigNumber value) {
        // A TreeMap keeps positions sorted so SparseInteger can take the highest digit with
        // lastKey.
        NavigableMap<Long, Long> digits = new TreeMap<>();
        for (int layer = 0; layer < LOCAL_LAYERS.length; layer++) {
            // Digit i of local layer L sits at position L * DIGITS_SIZE + i; zero digits are left
            // out, so the map stays sparse.
            long offset = (long) layer * BigNumber.DIGITS_SIZE;
            for (int index = 0; index < BigNumber.DIGITS_SIZE; index++) {
                long count = localDigit(value, layer, index);
                if (count > 0L) digits.put(offset + index, count);
            }
        }

        // Energy level layers are read only when its string is not "0"; key "layerN" maps to
        // positions after all local ones.
        if (!"0".equals(value.getEnergyLevelString())) {
            CompoundTag energy = value.getEnergyLevel().toTag();
            for (String key : energy.getAllKeys()) {
                // Keys without the prefix, with a non-numeric suffix or with a negative number are
                // skipped.
                if (!key.startsWith("layer")) continue;
                long layer;
                try {
                    layer = Long.parseLong(key.substring("layer".length()));
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (layer < 0L) continue;

                long offset;
                try {
                    // Layer N starts at LOCAL_DIGIT_COUNT + N * DIGITS_SIZE; the exact operations
                    // throw rather than wrap to a wrong position.
                    offset = Math.addExact(LOCAL_DIGIT_COUNT, Math.multiplyExact(layer, BigNumber.DIGITS_SIZE));
                } catch (ArithmeticException ignored) {
                    // Skip layers whose position does not fit in a long.
                    continue;
                }
                // put replaces any count already stored at the same position.
                readFlatLayer(energy.getCompound(key), offset, digits);
            }
        }

        return new SparseInteger(digits);
    }

    /**
     * Layers 0 to 5 map to their getters; any other layer reads as 0.
     */
    private static long localDigit(BigNumber value, int layer, int index) {
        return switch (layer) {
            case 0 -> value.getM(index);
            case 1 -> value.getK(index);
            case 2 -> value.getDigits(index);
            case 3 -> value.getMaxCounter(index);
            case 4 -> value.getMaxPlus1(index);
            case 5 -> value.getMaxPlus2(index);
            default -> 0L;
        };
    }

    private static void readFlatLayer(CompoundTag layer, long offset, NavigableMap<Long, Long> target) {
        for (String key : layer.getAllKeys()) {
            try {
                int index = Integer.parseInt(key);
                long count = layer.getLong(key);
                // Only integer keys in [0, DIGITS_SIZE) with a positive count become digits.
                if (index >= 0 && index < BigNumber.DIGITS_SIZE && count > 0L) {
                    target.put(offset + index, count);
                }
            } catch (NumberFormatException ignored) {
                // Skip non-numeric keys.
            }
        }
    }

    /** Formats a huge decimal integer while preserving its recursive decimal magnitude. */
    private static String formatDecimalInteger(String decimal) {
        // An all-zero string becomes "0"; up to ten digits are returned unchanged.
        String canonical = trimLeadingZeros(decimal);
        if (canonical.length() <= SIGNIFICANT_DIGITS) return canonical;

        // Example: "123456789876" has exponent 11, first ten digits 1234567898, eleventh digit 7
        // rounds up to 1234567899, printed "1.234567899E11".
        long exponent = canonical.length() - 1L;
        BigInteger mantissa = new BigInteger(canonical.substring(0, SIGNIFICANT_DIGITS));
        if (canonical.charAt(SIGNIFICANT_DIGITS) >= '5') mantissa = mantissa.add(BigInteger.ONE);
        String digits = mantissa.toString();
        // A carry past ten digits, as in "99999999995" where 9999999999 + 1 = 10000000000, raises
        // the exponent from 10 to 11 and keeps "1000000000", printed "1E11".
        if (digits.length() > SIGNIFICANT_DIGITS) {
            exponent++;
            digits = digits.substring(0, SIGNIFICANT_DIGITS);
        }

        String renderedExponent = recursiveLong(exponent);
        // A recursive exponent gets parentheses so its own E is not read as part of the outer
        // number.
        if (renderedExponent.indexOf('E') >= 0) {
            renderedExponent = "(" + renderedExponent + ")";
        }
        return mantissa(digits) + "E" + renderedExponent;
    }

    /**
     * The exponent is itself shortened once it exceeds ten digits.
     */
    private static String recursiveLong(long value) {
        String decimal = Long.toString(value);
        if (decimal.length() <= SIGNIFICANT_DIGITS) return decimal;
        return formatDecimalInteger(decimal);
    }

    private static String mantissa(String tenDigits) {
        // Keeps the first digit and drops trailing zeros from the rest: "1000000000" gives "1",
        // "1234500000" gives "1.2345".
        String remainder = tenDigits.substring(1).replaceFirst("0+$", "");
        return remainder.isEmpty() ? tenDigits.substring(0, 1) : tenDigits.substring(0, 1) + "." + remainder;
    }

    /**
     * Only ASCII digits pass; an empty string, signs or spaces fail.
     */
    private static boolean isUnsignedDecimal(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') return false;
        }
        return true;
    }

    private static String trimLeadingZeros(String value) {
        int start = 0;
        while (start < value.length() && value.charAt(start) == '0') {
            start++;
        }
        return start == value.length() ? "0" : value.substring(start);
    }

    /** An integer stored as base-2^63 digits keyed by their position. */
    private static final class SparseInteger {
        /**
         * Position p holds a positive count worth count * 2^(63p).
         */
        private final NavigableMap<Long, Long> digits;

        private SparseInteger(NavigableMap<Long, Long> digits) {
            this.digits = digits;
        }

        private String toRecursiveScientific() {
            if (digits.isEmpty()) return "0";

            long highestPower = digits.lastKey();
            // Bit length of the whole number: 63 bits per lower position plus the bit length of
            // the top count.
            long bitCount = Math.addExact(Math.multiplyExact(highestPower, 63L),
                    Long.SIZE - Long.numberOfLeadingZeros(digits.lastEntry().getValue()));
            // Up to 4096 bits the number is summed exactly and its decimal string shortened.
            if (bitCount <= 4096L) {
                BigInteger exact = BigInteger.ZERO;
                for (Map.Entry<Long, Long> entry : digits.entrySet()) {
                    exact = exact.add(BigInteger.valueOf(entry.getValue())
                            .shiftLeft(Math.toIntExact(entry.getKey() * 63L)));
                }
                return formatDecimalInteger(exact.toString());
            }

            // Larger numbers use only the top six positions, up to 378 bits, which is far more
            // precision than ten decimal digits need.
            long lowestRequiredPower = Math.max(0L, highestPower - 5L);
            BigInteger prefix = BigInteger.ZERO;
            for (long power = highestPower; power >= lowestRequiredPower; power--) {
                prefix = prefix.shiftLeft(63)
                        .add(BigInteger.valueOf(digits.getOrDefault(power, 0L)));
            }

            int prefixBits = prefix.bitLength();
            // Dividing by 2^(bits-1) scales the prefix into [1, 2), so the value is about this
            // mantissa times 2^(bitCount-1).
            double prefixDecimalMantissa = prefix.doubleValue() / Math.scalb(1.0D, prefixBits - 1);
            long decimalScientificExponent = bitCount - 1L;
            // log10(value) = (bitCount - 1) * log10(2) + log10(mantissa).
            BigDecimal decimalLogarithm = LOG10_TWO.multiply(BigDecimal.valueOf(decimalScientificExponent), LOG_CONTEXT)
                    .add(BigDecimal.valueOf(Math.log10(prefixDecimalMantissa)), LOG_CONTEXT);
            // The floor is the decimal exponent; the fractional part f gives ten digits as
            // round(10^(f + 9)).
            long integerExp10 = decimalLogarithm.setScale(0, RoundingMode.FLOOR).longValueExact();
            double mantissaExp10 = decimalLogarithm.subtract(BigDecimal.valueOf(integerExp10)).doubleValue();
            long rounded = Math.round(Math.pow(10.0D, mantissaExp10 + SIGNIFICANT_DIGITS - 1.0D));
            // Example: f = 0.99999999999 gives 10^9.99999999999, which rounds to 10000000000;
            // dividing by 10 and raising the exponent restores ten digits.
            if (rounded >= 10_000_000_000L) {
                rounded /= 10L;
                integerExp10++;
            }

            // Zero-padding keeps exactly ten digits for mantissa to split.
            String digits10 = String.format(Locale.ROOT, "%010d", rounded);
            String exponentText = recursiveLong(integerExp10);
            if (exponentText.indexOf('E') >= 0) {
                exponentText = "(" + exponentText + ")";
            }
            return mantissa(digits10) + "E" + exponentText;
        }
    }
}
