/*
 * Checks the compact strings of BigNumberDisplayFormatter. Energy keeps at most ten significant
 * digits, exponents print in full up to ten digits and nested in parentheses beyond that, and
 * exponents past a long or at an energy level are shown through their log10. Term expressions are
 * shortened to a width, and null or zero input gives "0 FE" or "0".
 */
package sonar.fluxnetworks.client.gui;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

import static org.junit.jupiter.api.Assertions.*;
import static sonar.fluxnetworks.client.gui.BigNumberDisplayFormatter.*;

class BigNumberDisplayFormatterTest {

    private static BigNumber level(String coefficient, String level) {
        BigNumber number = new BigNumber(coefficient);
        number.setEnergyLevel(level);
        return number;
    }

    @Test
    void compactsEnergyToTenSignificantDigits() {
        // 123456789012 rounded to ten significant digits is 1.234567890, and the trailing zero is
        // dropped.
        assertEquals("1.23456789E11 FE", compactEnergy(new BigNumber(123456789012L)));
        assertEquals("0 FE", compactEnergy(null));
        assertEquals("0 FE", compactEnergy(new BigNumber(0L)));
    }

    @Test
    void compactEnergyRoundsAndNestsLargeExponents() {
        // 99999999999 rounds up to 10^11, and -2.00000000049 rounds down to -2 at the tenth digit.
        assertEquals("1E11 FE", compactEnergy(new BigNumber(99999999999L)));
        assertEquals("-2E5 FE", compactEnergy(BigNumber.scientific("-2.00000000049", 5)));
        assertEquals("5E-1 FE", compactEnergy(new BigNumber("0.5")));
        // An exponent of ten digits is shown in full; one of eleven is compacted and wrapped in
        // parentheses.
        assertEquals("1E9999999999 FE", compactEnergy(BigNumber.scientific("1", 9999999999L)));
        assertEquals("1E(1.23456789E10) FE", compactEnergy(BigNumber.scientific("1", 12345678901L)));
        // 10^(2^63): 2^63 = 9223372036854775808
        assertEquals("1E(9.223372037E18) FE", compactEnergy(BigNumber.fromExponentDigit("1", 0, 1, 1)));
        // log10(2^4128768) = 1242883.013..., log10(2^24772608) = 7457298.078...
        assertEquals("2.5E(1.030712598E1242883) FE", compactEnergy(BigNumber.fromExponentDigit("2.5", 1, 0, 1)));
        assertEquals("1E(1.199017456E7457298) FE", compactEnergy(level("1", "1")));
    }

    @Test
    void compactExponentReadsLocalLayersAndTheLevel() {
        // A zero exponent, as for 5, prints as "0".
        assertEquals("0", compactExponent(new BigNumber(5)));
        assertEquals("0", compactExponent(null));
        assertEquals("12345", compactExponent(BigNumber.scientific("1", 12345)));
        // 3 x 2^24772608: log10 = 7457298.5559...
        assertEquals("3.597052368E7457298", compactExponent(level("1", "3")));
        BigNumber levelAndLocal = level("1", "1");
        levelAndLocal.setM(0, 5);
        // At ten significant digits the + 5 in the local layers disappears next to the level.
        assertEquals("1.199017456E7457298", compactExponent(levelAndLocal));
        // 2^4128768 + 2^(4128768 - 1) = 1.5 x 2^4128768: the digit below the top one counts
        BigNumber twoDigits = BigNumber.fromExponentDigit("1", 1, 0, 1);
        twoDigits.setM(65535, 1L << 62);
        assertEquals("1.546068897E1242883", compactExponent(twoDigits));
        // level 2^(63 x 200): exponent 2^24785208, log10 = 7461091.0567...
        assertEquals("1.139648366E7461091",
                compactExponent(level("1", BigInteger.ONE.shiftLeft(63 * 200).toString())));
    }

    @Test
    void compactEnergyLevelRoundsDecimalsAndShortensExpressions() {
        assertEquals("0", compactEnergyLevel(new BigNumber(0L)));
        assertEquals("0", compactEnergyLevel(new BigNumber(5)));
        assertEquals("1234567890", compactEnergyLevel(level("1", "1234567890")));
        // 12345678905 has eleven digits, so it rounds half up to 1.234567891E10, and 9999999999500
        // rounds up into the next power.
        assertEquals("1.234567891E10", compactEnergyLevel(level("1", "12345678905")));
        assertEquals("1E13", compactEnergyLevel(level("1", "9999999999500")));
        BigInteger twoPow4158 = BigInteger.ONE.shiftLeft(4158);
        // Levels that print as terms go through compactExpression: " x " becomes "*", spaces are
        // removed, and long text is cut off with "...".
        assertEquals("1*2^4158 [layer=0,index=66]", compactEnergyLevel(level("1", twoPow4158.toString())));
        assertEquals("9223372036854775807*2^4158 [lay...", compactEnergyLevel(level("1",
                twoPow4158.multiply(BigInteger.valueOf(Long.MAX_VALUE)).toString())));
    }

    @Test
    void compactExpressionJoinsTermsAndTruncates() {
        assertEquals("5*2^252+4*2^189+...", compactExpression("5 x 2^252 + 4 x 2^189 + ...", 30));
        // The width includes the three dots, so ten characters give seven of text plus "...".
        assertEquals("1234567...", compactExpression("1234567890 x 2^63 + ...", 10));
        assertEquals("0", compactExpression(null, 10));
        assertEquals("0", compactExpression("  ", 10));
    }
}
