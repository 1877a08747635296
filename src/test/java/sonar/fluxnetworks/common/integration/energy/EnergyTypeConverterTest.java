/*
 * Checks EnergyTypeConverter's static conversions between FE and the units with ids 0 to 8 on
 * long, BigInteger and BigNumber amounts, and its mapping of unit names to ids. Converting to FE
 * multiplies by the unit's ratio. Converting back divides and drops the remainder. Ids outside 0
 * to 8 leave an amount unchanged, and unknown names give id 0.
 */
package sonar.fluxnetworks.common.integration.energy;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

import static org.junit.jupiter.api.Assertions.*;
import static sonar.fluxnetworks.common.integration.energy.EnergyTypeConverter.*;

class EnergyTypeConverterTest {

    /** FE per unit for ids 0..8: FE, RF, EU, µI, AE, GJ, J, OP, CTEU. */
    private static final long[] FE_PER_UNIT = {1, 10, 40, 10, 20, 6, 4, 10, 40};

    @Test
    void convertsRfToFeAndBack() {
        assertEquals(1000L, convertToFE(100L, 1));
        assertEquals(100L, convertFromFE(1000L, 1));
    }

    @Test
    void everyUnitUsesItsRatioAndFloorsTowardsTheUnit() {
        BigInteger huge = BigInteger.TEN.pow(30);
        for (int type = 0; type < FE_PER_UNIT.length; type++) {
            long ratio = FE_PER_UNIT[type];
            BigInteger bigRatio = BigInteger.valueOf(ratio);
            assertEquals(3 * ratio, convertToFE(3L, type), "type " + type);
            // 4 × ratio − 1 FE is one FE short of 4 units, so it must floor to 3; for RF's ratio
            // of 10 that is 39 FE giving 3.
            assertEquals(3L, convertFromFE(4 * ratio - 1, type), "type " + type);
            assertEquals(huge.multiply(bigRatio), convertToFEBigInt(huge, type), "type " + type);
            // 10^30 is beyond the long range; adding ratio − 1 to (10^30 + 1) × ratio checks that
            // the BigInteger path floors the same way.
            assertEquals(huge.add(BigInteger.ONE), convertFromFEBigInt(huge.add(BigInteger.ONE).multiply(bigRatio)
                    .add(bigRatio.subtract(BigInteger.ONE)), type), "type " + type);
            assertEquals(3 * ratio, convertToFE(new BigNumber(3), type).getExactEnergyLong().orElseThrow(),
                    "type " + type);
            assertEquals(3L, convertFromFE(new BigNumber(4 * ratio - 1), type).getExactEnergyLong().orElseThrow(),
                    "type " + type);
        }
        assertEquals(7L, convertToFE(7L, 99));
        assertEquals(7L, convertFromFE(7L, -1));
        assertEquals(huge, convertToFEBigInt(huge, 99));
        assertEquals(huge, convertFromFEBigInt(huge, 99));
    }

    @Test
    void hugeBigNumbersScaleTheirCoefficientAndCarryTheExponent() {
        // 1E5000 times EU's 40 gives a coefficient of 40, kept as 4 with the exponent raised by
        // one; dividing gives 0.025, kept as 2.5 with the exponent lowered by two.
        assertEquals("4E5001 FE", convertToFE(BigNumber.scientific("1", 5000), 2).toString());
        assertEquals("2.5E4998 FE", convertFromFE(BigNumber.scientific("1", 5000), 2).toString());
        BigNumber level = new BigNumber(5);
        level.setEnergyLevel("1");
        // 5 times CTEU's 40 is 200, written as 2 with 2 added to the exponent, while the level
        // term is carried through unchanged.
        assertEquals("2 x 10^((1) x 2^24772608 + 2) FE", convertToFE(level, 8).toCalculationString());
        assertEquals(0, convertFromFE(convertToFE(level, 8), 8).compareTo(level));

        BigNumber fe = new BigNumber(42);
        // Even FE's ratio of 1 must return a new number: adding to the result leaves the original
        // at 42.
        BigNumber copy = convertToFE(fe, 0);
        copy.add(new BigNumber(1));
        assertEquals("4.2E1 FE", fe.toString());
        assertTrue(convertToFE(null, 1).isZero());
        assertTrue(convertFromFE(new BigNumber(0L), 1).isZero());
        // 39 FE is less than one EU of 40 FE, so it floors to zero.
        assertTrue(convertFromFE(new BigNumber(39), 2).isZero());
    }

    @Test
    void namesMapToIds() {
        for (int type = 0; type < 9; type++) {
            assertEquals(type, getEnergyTypeFromName(getEnergyTypeName(type)));
            // A padded, lower-case spelling maps to the same id, so the lookup trims the name and
            // ignores its case.
            assertEquals(type, getEnergyTypeFromName(" " + getEnergyTypeName(type).toLowerCase() + " "));
        }
        assertEquals(2, getEnergyTypeFromName("GTEU"));
        assertEquals(3, getEnergyTypeFromName("ui"));
        assertEquals(3, getEnergyTypeFromName("Micro-IE"));
        assertEquals(3, getEnergyTypeFromName("micro_ie"));
        assertEquals(4, getEnergyTypeFromName("ae2"));
        assertEquals(0, getEnergyTypeFromName(null));
        assertEquals(0, getEnergyTypeFromName("  "));
        assertEquals(0, getEnergyTypeFromName("mana"));
        assertEquals("FE", getEnergyTypeName(42));
    }
}
