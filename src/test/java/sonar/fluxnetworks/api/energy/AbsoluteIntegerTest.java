/*
 * Checks AbsoluteInteger, a non-negative integer held as 63-bit digits in layers of 65536, against
 * BigInteger as the reference. It covers arithmetic, comparison, unit steps, chunked extraction,
 * parsing, text and tag persistence. Each value is built with fromBigInteger and read back with
 * toBigIntegerExact, so every assertion compares the two forms directly.
 */
package sonar.fluxnetworks.api.energy;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AbsoluteIntegerTest {

    /**
     * 2^63 and 2^126 are the first values that need a second and a third digit, so the values one
     * below, at and one above them exercise carries and borrows.
     */
    private static final BigInteger TWO_63 = BigInteger.ONE.shiftLeft(63);
    private static final BigInteger TWO_126 = BigInteger.ONE.shiftLeft(126);

    private static AbsoluteInteger of(BigInteger value) {
        return AbsoluteInteger.fromBigInteger(value);
    }

    @Test
    void arithmeticMatchesBigIntegerAcrossDigitBoundaries() {
        BigInteger[] values = {BigInteger.ZERO, BigInteger.ONE, TWO_63.subtract(BigInteger.ONE), TWO_63,
                TWO_63.add(BigInteger.ONE), TWO_126.subtract(BigInteger.ONE), TWO_126,
                BigInteger.valueOf(3).pow(200), BigInteger.TEN.pow(60)};
        // Long.MAX_VALUE is the largest factor and divisor tried; negative factors and a zero
        // divisor are checked separately at the end.
        long[] factors = {0L, 1L, 10L, 7L, Long.MAX_VALUE};
        for (BigInteger x : values) {
            AbsoluteInteger ax = of(x);
            assertEquals(x, ax.toBigIntegerExact());
            assertEquals(x, AbsoluteInteger.parse(x.toString()).toBigIntegerExact());
            for (BigInteger y : values) {
                AbsoluteInteger ay = of(y);
                String pair = x + " " + y;
                // Only the sign of compareTo is fixed, so it is normalized before it is compared
                // with BigInteger's -1, 0 or 1.
                assertEquals(x.compareTo(y), Integer.signum(ax.compareTo(ay)), pair);
                AbsoluteInteger sum = ax.copy();
                sum.add(ay);
                assertEquals(x.add(y), sum.toBigIntegerExact(), pair);
                AbsoluteInteger difference = ax.copy();
                // Subtraction never goes below zero: a larger subtrahend throws
                // ArithmeticException instead of wrapping.
                if (x.compareTo(y) >= 0) {
                    difference.subtract(ay);
                    assertEquals(x.subtract(y), difference.toBigIntegerExact(), pair);
                } else {
                    assertThrows(ArithmeticException.class, () -> difference.subtract(ay), pair);
                }
            }
            for (long factor : factors) {
                BigInteger big = BigInteger.valueOf(factor);
                assertEquals(x.multiply(big), ax.multiply(factor).toBigIntegerExact());
                // Zero is a valid factor but not a valid divisor, so division is skipped for it.
                if (factor == 0L) continue;
                AbsoluteInteger.Division division = ax.divideAndRemainder(factor);
                assertEquals(x.divide(big), division.quotient().toBigIntegerExact());
                // The remainder comes back as a plain long, below the divisor.
                assertEquals(x.mod(big).longValueExact(), division.remainder());
            }
        }
        assertThrows(IllegalArgumentException.class, () -> of(TWO_63).multiply(-1L));
        assertThrows(IllegalArgumentException.class, () -> of(TWO_63).divideAndRemainder(0L));
        assertThrows(IllegalArgumentException.class, () -> of(BigInteger.ONE.negate()));
    }

    @Test
    void unitStepsAndChunksCarryAndBorrowAcrossDigits() {
        // 2^126 - 1 has two full digits, so one increment carries through both into a third digit,
        // and the decrement borrows back.
        AbsoluteInteger value = of(TWO_126.subtract(BigInteger.ONE));
        value.increment();
        assertEquals(TWO_126, value.toBigIntegerExact());
        value.decrement();
        assertEquals(TWO_126.subtract(BigInteger.ONE), value.toBigIntegerExact());
        assertThrows(IllegalStateException.class, () -> new AbsoluteInteger().decrement());

        AbsoluteInteger chunked = of(TWO_126.add(BigInteger.TWO));
        // quoteChunk reports what could be taken without removing it, so the following
        // extractChunk(5) still starts from 2^126 + 2 and leaves 2^126 - 3.
        assertEquals(Long.MAX_VALUE, chunked.quoteChunk(Long.MAX_VALUE));
        assertEquals(5L, chunked.extractChunk(5L));
        assertEquals(TWO_126.subtract(BigInteger.valueOf(3)), chunked.toBigIntegerExact());
        AbsoluteInteger small = of(BigInteger.valueOf(3));
        // Asking for more than is stored takes only what is there, 3 here, and leaves zero.
        assertEquals(3L, small.extractChunk(10L));
        assertTrue(small.isZero());
        assertEquals(Long.MAX_VALUE, of(TWO_63).toLongSaturated());

        AbsoluteInteger below = of(TWO_63.subtract(BigInteger.ONE));
        AbsoluteInteger boundary = of(TWO_63);
        // Distance tells a gap of exactly one from a gap of two or more, even when the two values
        // sit in different digits, as 2^63 - 1 and 2^63 do.
        assertEquals(AbsoluteInteger.Distance.THIS_ONE_HIGHER, boundary.distanceFrom(below));
        assertEquals(AbsoluteInteger.Distance.OTHER_ONE_HIGHER, below.distanceFrom(boundary));
        assertEquals(AbsoluteInteger.Distance.THIS_AT_LEAST_TWO_HIGHER,
                of(TWO_63.add(BigInteger.ONE)).distanceFrom(below));
        assertEquals(AbsoluteInteger.Distance.OTHER_AT_LEAST_TWO_HIGHER,
                new AbsoluteInteger().distanceFrom(of(BigInteger.TWO)));
        assertEquals(AbsoluteInteger.Distance.THIS_ONE_HIGHER, of(BigInteger.ONE).distanceFrom(new AbsoluteInteger()));
        assertEquals(AbsoluteInteger.Distance.EQUAL, of(TWO_126).distanceFrom(of(TWO_126)));
    }

    @Test
    void parseAcceptsIntegersAndExactScientificOnly() {
        // Spaces and leading zeros are ignored, and a decimal point with an exponent is accepted
        // when the result is whole, as in 10e-1 = 1.
        String[][] valid = {{"0", "0"}, {" 007 ", "7"}, {"1.50E1", "15"}, {"10e-1", "1"}, {".5e1", "5"},
                {"2.5e3", "2500"}, {"1E+3", "1000"}, {"00.00", "0"}};
        for (String[] entry : valid) {
            assertEquals(new BigInteger(entry[1]), AbsoluteInteger.parse(entry[0]).toBigIntegerExact(), entry[0]);
        }
        assertEquals(BigInteger.TEN.pow(1233), AbsoluteInteger.parse("1e1233").toBigIntegerExact());
        // Fractions such as 12e-1 = 1.2, signs, hex, repeated parts and exponents that are too
        // large are all rejected with IllegalArgumentException.
        for (String bad : new String[]{null, "", "1.5", "12e-1", "1e", "e5", ".", "1..2", "-1", "1e2e3",
                "1e1.5", "0x10", "1e20000000", "1e99999999999"}) {
            assertThrows(IllegalArgumentException.class, () -> AbsoluteInteger.parse(bad), bad);
        }
    }

    @Test
    void sparseDigitsPrintAndPersistByLayer() {
        assertEquals(BigInteger.ONE.shiftLeft(4094).toString(),
                of(BigInteger.ONE.shiftLeft(4094)).toCalculationString());
        // 4095 = 63 x 65, so 2^4095 is the first power in digit index 65. Values below it print in
        // full decimal; from there on the highest term prints with its position.
        assertEquals("1 x 2^4095 [layer=0,index=65]", of(BigInteger.ONE.shiftLeft(4095)).toCalculationString());

        // 63 x 70000 = 4410000 lies past the 65536 digits of layer 0, at layer 1 index 70000 -
        // 65536 = 4464. The + 5 stays in digit 0, far below.
        BigInteger layered = BigInteger.ONE.shiftLeft(63 * 70_000).add(BigInteger.valueOf(5));
        AbsoluteInteger value = of(layered);
        assertEquals("1 x 2^4410000 + ... [layer=1,index=4464]", value.toCalculationString());
        AbsoluteInteger restored = AbsoluteInteger.fromTag(value.toTag());
        assertEquals(0, restored.compareTo(value));
        assertEquals(layered, restored.toBigIntegerExact());
        // A missing tag reads as zero.
        assertTrue(AbsoluteInteger.fromTag(null).isZero());
    }
}
