/*
 * Checks BigNumber, a signed decimal coefficient times a power of ten. Its exponent is stored as
 * an energy level plus six local layers (M, K, digits, maxCounter, max+1, max+2), each holding
 * 65536 digits of 63 bits. The local layers span 6 x 65536 x 63 = 24772608 bits, so one energy
 * level adds 2^24772608 to the exponent, and carries and borrows pass between digits, layers and
 * the level. The tests cover arithmetic and the precision kept by addition, exponent carries,
 * ordering, division, text forms, NBT and ContainerState round trips in several layouts, and input
 * checks.
 */
package sonar.fluxnetworks.api.energy;

import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

import static org.junit.jupiter.api.Assertions.*;

class BigNumberTest {

    private static final long MAX = Long.MAX_VALUE;
    /**
     * Every one of the six local layers has all 65536 digits non-zero, which is the state just
     * below one energy level.
     */
    private static final BigNumber.ExponentLayerUsage ALL_LAYERS_FULL =
            new BigNumber.ExponentLayerUsage(65536, 65536, 65536, 65536, 65536, 65536);

    /** coefficient x 10^(level x 2^24772608) */
    private static BigNumber level(String coefficient, String level) {
        BigNumber number = new BigNumber(coefficient);
        number.setEnergyLevel(level);
        return number;
    }

    /** -4.5 x 10^(L x 2^24772608 + 1 x 2^(63 x (5 x 65536 + 3)) + 9 x 2^(63 x (4 x 65536 + 7)) + 12) */
    private static BigNumber mixed() {
        // Layer 4 index 7 holds 9, which is 9 x 2^(63 x (4 x 65536 + 7)) = 9 x 2^16515513, printed
        // further down.
        BigNumber number = BigNumber.fromExponentDigit("-4.5", 4, 7, 9);
        number.setM(0, 12);
        // Layer 5 is max+2, and index 3 gives the single term 2^20644029, which becomes the
        // highest local position in the display string.
        number.setMaxPlus2(3, 1);
        number.setEnergyLevel("123456789012345678901234567890");
        return number;
    }

    @Test
    void ordinaryValuesCalculateAndPrint() {
        BigNumber value = new BigNumber(12345);
        assertEquals("1.2345E4 FE", value.toScientificString());
        // add, subtract and multiply change value in place and return it: 12345 + 655 = 13000,
        // then 13000 - 1000 = 12000, and 12000 x 50000 = 6E8, just above 599999999.
        assertEquals("1.3E4 FE", value.add(new BigNumber(655)).toString());
        assertEquals("1.2E4 FE", value.subtract(new BigNumber(1000)).toString());
        assertEquals("6E8 FE", value.multiply(new BigNumber(50000)).toString());
        assertTrue(value.compareTo(new BigNumber(599_999_999)) > 0);
        assertEquals("0 FE", new BigNumber(0L).toString());
    }

    @Test
    void addAndSubtractKeepSixtyDigitsAndBorrowAcrossBoundaries() {
        // 10^60 + 1 needs 61 significant digits and keeps the 1, while 10^61 + 1 would need 62 and
        // the 1 is dropped.
        BigNumber near = BigNumber.scientific("1", 60);
        assertEquals("1." + "0".repeat(59) + "1E60 FE", near.add(new BigNumber(1)).toString());
        BigNumber far = BigNumber.scientific("1", 61);
        assertEquals("1E61 FE", far.add(new BigNumber(1)).toString());
        // 10^5 - 1 = 99999 borrows through every decimal place.
        assertEquals("9.9999E4 FE", BigNumber.scientific("1", 5).subtract(new BigNumber(1)).toString());
        // A positive value can't go below zero, so 3 - 5 gives zero. A negative number plus a
        // smaller positive one stays negative.
        assertTrue(new BigNumber(3).subtract(new BigNumber(5)).isZero());
        assertEquals("-2E0 FE", new BigNumber(-5).add(new BigNumber(3)).toString());
        assertTrue(new BigNumber(-5).add(new BigNumber(5)).isZero());
        // taking out more than a long reports every unit that left the store
        BigNumber store = BigNumber.scientific("3", 30);
        // For amounts beyond a long, quote reports the amount without taking it. The extract then
        // removes 10^25 from 3 x 10^30, leaving 2.99999 x 10^30.
        assertEquals(BigInteger.TEN.pow(25), store.quoteBigInteger(BigInteger.TEN.pow(25)));
        assertEquals(BigInteger.TEN.pow(25), store.extractBigInteger(BigInteger.TEN.pow(25)));
        assertEquals("2.99999E30 FE", store.toString());

        // exponents 2^63 + 2 and 2^63 - 3 are five apart although they sit in different digits
        BigNumber high = BigNumber.fromExponentDigit("1", 0, 1, 1);
        high.setM(0, 2);
        // MAX - 2 is 2^63 - 3 in digit 0, five below the other exponent, so the sum is 1 + 10^-5 =
        // 1.00001 in either order.
        BigNumber low = BigNumber.fromExponentDigit("1", 0, 0, MAX - 2);
        assertEquals("1.00001 x 10^(2^63 + 2) FE", high.deepCopy().add(low).toCalculationString());
        assertEquals("1.00001 x 10^(2^63 + 2) FE", low.deepCopy().add(high).toCalculationString());
        // 10^(E+5) - 10^E = 0.99999 x 10^(E+5), normalized to 9.9999 x 10^(E+4), where E + 5 =
        // 2^63 + 2.
        assertEquals("9.9999 x 10^(2^63 + 1) FE", high.deepCopy().subtract(low).toCalculationString());
        // MAX - 60 is 2^63 - 61, which is 63 orders below and past the precision kept, so adding
        // it leaves the larger value unchanged.
        BigNumber tooLow = BigNumber.fromExponentDigit("1", 0, 0, MAX - 60);
        assertEquals("1 x 10^(2^63 + 2) FE", high.deepCopy().add(tooLow).toCalculationString());

        // the same across the energy level: L x 2^E + 2 and L x 2^E - 3
        BigNumber above = level("1", "1");
        above.setM(0, 2);
        BigNumber below = level("1", "1");
        // Three decrements borrow out of the energy level into the local layers, giving L x 2^E -
        // 3 against L x 2^E + 2 above.
        for (int i = 0; i < 3; i++) below.decrementExponent();
        assertEquals("1.00001 x 10^((1) x 2^24772608 + 2) FE", below.deepCopy().add(above).toCalculationString());
        assertEquals("9.9999 x 10^((1) x 2^24772608 + 1) FE", above.deepCopy().subtract(below).toCalculationString());

        // 10^(2^E) - 9 x 10^(2^E - 1) = 10^(2^E - 1): borrows the level back into full local layers
        BigNumber nine = level("9", "1");
        nine.decrementExponent();
        BigNumber rest = level("1", "1").subtract(nine);
        BigNumber oneBelow = level("1", "1");
        oneBelow.decrementExponent();
        // compareTo checks the value itself, whatever layer and level layout the borrow leaves
        // behind.
        assertEquals(0, rest.compareTo(oneBelow));
    }

    @Test
    void exponentCarriesAcrossDigitsLayersAndIntoEnergyLevel() {
        BigNumber carried = BigNumber.fromExponentDigit("1", 0, 0, MAX);
        // MAX + 1 overflows digit 0 into digit 1. The result equals the same exponent given as a
        // decimal string or as the input form 2^63.
        carried.addExponent(1);
        assertEquals("1 x 10^(2^63) FE", carried.toCalculationString());
        assertEquals(0, carried.compareTo(BigNumber.scientific("1", "9223372036854775808")));
        assertEquals(0, carried.compareTo(BigNumber.fromExponentDigitInput("1", 0, 0, "2^63")));

        // Layer 1 index 0 is worth 2^(63 x 65536) = 2^4128768.
        BigNumber kOne = BigNumber.fromExponentDigit("1", 1, 0, 1);
        BigNumber borrowed = kOne.deepCopy();
        // Decrementing from 2^4128768 borrows into layer 0, leaving all 65536 of its digits
        // non-zero and the higher layers empty. The increment carries back.
        borrowed.decrementExponent();
        assertEquals(new BigNumber.ExponentLayerUsage(65536, 0, 0, 0), borrowed.getExponentLayerUsage());
        assertTrue(borrowed.compareTo(kOne) < 0);
        borrowed.incrementExponent();
        assertEquals("1 x 10^(2^4128768) FE", borrowed.toCalculationString());

        BigNumber top = new BigNumber(1);
        // Adding 2^63 to the last digit of max+2 overflows all six local layers, leaving a single
        // energy level and no local digits.
        top.addExponentDigitInput(5, 65535, "2^63");
        assertEquals("1 x 10^((1) x 2^24772608) FE", top.toCalculationString());
        assertEquals(0, top.getExponentLayerUsage().total());
        BigNumber decimalCarry = BigNumber.fromExponentDigit("1", 5, 65535, MAX);
        // MAX + 1 in that same last digit takes the same carry, so both inputs meet at one level.
        decimalCarry.addExponentDigitInput(5, 65535, "1");
        assertEquals(0, decimalCarry.compareTo(top));

        CompoundTag exponent = new CompoundTag();
        CompoundTag low = new CompoundTag();
        low.putLong("0", 5L);
        CompoundTag beyondLocal = new CompoundTag();
        beyondLocal.putLong("0", 1L);
        exponent.put("layer0", low);
        exponent.put("layer6", beyondLocal);
        // Layer 6 of an exponent tag lies past the six local layers, so it becomes energy level 1,
        // while layer 0 gives the + 5.
        assertEquals("1 x 10^((1) x 2^24772608 + 5) FE",
                BigNumber.scientific("1", AbsoluteInteger.fromTag(exponent)).toCalculationString());

        BigNumber full = top.deepCopy();
        // Borrowing the level back fills all six layers. Multiplying by 10 then adds one to the
        // exponent and carries it all back into one level.
        full.decrementExponent();
        assertEquals("0", full.getEnergyLevelString());
        assertEquals(ALL_LAYERS_FULL, full.getExponentLayerUsage());
        full.multiply(new BigNumber(10));
        assertEquals(0, full.compareTo(top));
        assertEquals(0, full.getExponentLayerUsage().total());
    }

    @Test
    void comparisonRanksLevelThenLayerThenDigitThenCoefficient() {
        // A digit in a higher layer outranks the highest possible digit of any lower layer,
        // whatever the coefficients.
        assertTrue(BigNumber.fromExponentDigit("1", 1, 0, 1)
                .compareTo(BigNumber.fromExponentDigit("9", 0, 65535, MAX)) > 0);
        assertTrue(level("1", "1").compareTo(BigNumber.fromExponentDigit("9", 5, 65535, MAX)) > 0);
        BigNumber levelOne = level("9", "1");
        levelOne.setMaxPlus2(65535, MAX);
        // A higher energy level wins even against a full top max+2 digit on the lower level.
        assertTrue(level("1", "2").compareTo(levelOne) > 0);
        // The exponent decides before the coefficient, down to its lowest digit; only for equal
        // exponents does 2 compare against 3.
        assertTrue(BigNumber.fromExponentDigit("9", 2, 3, 5).compareTo(BigNumber.fromExponentDigit("1", 2, 3, 6)) < 0);
        BigNumber lowerDigit = BigNumber.fromExponentDigit("1", 2, 3, 5);
        lowerDigit.setM(0, 1);
        assertTrue(lowerDigit.compareTo(BigNumber.fromExponentDigit("9", 2, 3, 5)) > 0);
        assertTrue(BigNumber.fromExponentDigit("2", 2, 3, 5).compareTo(BigNumber.fromExponentDigit("3", 2, 3, 5)) < 0);
        // For negatives the order flips and the larger magnitude is the smaller number. Any
        // negative is below zero, and zero is below any positive, even a fraction.
        assertTrue(level("-1", "1").compareTo(new BigNumber(-1)) < 0);
        assertTrue(BigNumber.fromExponentDigit("-1", 1, 0, 1).compareTo(new BigNumber(-5)) < 0);
        assertTrue(new BigNumber(-500).compareTo(new BigNumber(-5000)) > 0);
        assertTrue(BigNumber.ZERO.compareTo(new BigNumber(-1)) > 0);
        assertTrue(BigNumber.ZERO.compareTo(new BigNumber("0.001")) < 0);
    }

    @Test
    void multiplyAndDivideCarryExponentsAndFloorExactQuotients() {
        // 2^100 = 1267650600228229401496703205376 keeps all 31 of its digits.
        assertEquals("1.267650600228229401496703205376E30 FE", new BigNumber(2).pow(100).toString());
        BigNumber square = level("3", "3");
        // Multiplying adds exponents, levels included: 3 x 3 = 9 and level 3 + 3 = 6.
        assertEquals("9 x 10^((6) x 2^24772608) FE", square.multiply(square).toCalculationString());
        // 9.5 x 4 = 38, renormalized to 3.8 with the exponent raised by one.
        assertEquals("3.8E5001 FE", BigNumber.scientific("9.5", 5000).multiplySmallInteger(4).toString());

        // divideSmallInteger floors to whole units: 7 / 2 = 3, and 0.5 / 2 gives zero.
        assertEquals("3E0 FE", new BigNumber(7).divideSmallInteger(2).toString());
        assertTrue(new BigNumber("0.5").divideSmallInteger(2).isZero());
        // A coefficient that drops below 1 lowers the exponent: 1 / 4 = 0.25 becomes 2.5 x
        // 10^4999.
        assertEquals("2.5E4999 FE", BigNumber.scientific("1", 5000).divideSmallInteger(4).toString());
        BigNumber quarter = level("7.5", "1");
        quarter.decrementExponent();
        // The same holds at a level: 3 / 4 borrows from the level and gives 7.5 x 10^(L x 2^E -
        // 1).
        assertEquals(0, level("3", "1").divideSmallInteger(4).compareTo(quarter));
        // floorDivideToAbsoluteInteger gives the exact floor as an integer. A value at an energy
        // level throws ArithmeticException instead.
        assertEquals(BigInteger.valueOf(7).multiply(BigInteger.TEN.pow(100)).divide(BigInteger.valueOf(3)),
                BigNumber.scientific("7", 100).floorDivideToAbsoluteInteger(3).toBigIntegerExact());

        assertThrows(IllegalArgumentException.class, () -> new BigNumber(5).divideSmallInteger(0));
        assertThrows(IllegalArgumentException.class, () -> new BigNumber(5).multiplySmallInteger(-1));
        assertThrows(IllegalArgumentException.class, () -> new BigNumber(5).pow(-1));
        assertThrows(ArithmeticException.class, () -> level("1", "1").floorDivideToAbsoluteInteger(2));
    }

    @Test
    void textFormsNameEveryExponentTerm() {
        BigNumber five = new BigNumber(1);
        BigInteger exponent = BigInteger.ZERO;
        for (int i = 0; i < 5; i++) {
            // setM(i, i + 1) sets digit i of layer M, worth (i + 1) x 2^(63 x i), and the loop
            // builds the same sum as a BigInteger.
            five.setM(i, i + 1);
            exponent = exponent.add(BigInteger.valueOf(i + 1).shiftLeft(63 * i));
        }
        assertEquals("1E" + exponent + " FE", five.toScientificString());
        // The term list shows four terms and counts the rest as lower array digits. The energy
        // level takes one of the four places, which leaves 2 lower digits below.
        assertEquals("5 x 2^252 + 4 x 2^189 + 3 x 2^126 + 2 x 2^63 + ... (1 lower array digits)",
                five.toExponentCalculationString());
        five.setEnergyLevel("7");
        assertEquals("(7) x 2^24772608 + 5 x 2^252 + 4 x 2^189 + 3 x 2^126 + ... (2 lower array digits)",
                five.toExponentCalculationString());
        // The lowest-level form shows the level and four local terms before its ellipsis.
        assertEquals("1 x 10^((7) x 2^24772608 + 5 x 2^252 + 4 x 2^189 + 3 x 2^126 + 2 x 2^63 + ...) FE",
                five.toLowestLevelEquivalentString());

        BigNumber mixed = mixed();
        // A digit of 1 prints without its multiplier, as in 2^20644029.
        assertEquals("-4.5 x 10^((123456789012345678901234567890) x 2^24772608 + 2^20644029 + 9 x 2^16515513 + 12) FE",
                mixed.toCalculationString());
        // The display form names the highest local position, layer 5 index 3 digit 1, next to the
        // full level.
        assertEquals("-4.5E[energyLevel=123456789012345678901234567890,local=[layer=5,index=3,digit=1]] FE",
                mixed.toDisplayString());
        assertEquals("9 x 2^8257977", BigNumber.fromExponentDigit("3", 2, 7, 9).toExponentCalculationString());

        // The coefficient is rounded to eight significant digits, so 123456789 becomes 1.2345679.
        // Rounding 9.999999999 up carries into the exponent.
        assertEquals("1.2345679E8 FE", new BigNumber(123456789).toLowestLevelEquivalentString());
        assertEquals("1E4 FE", BigNumber.scientific("9.999999999", 3).toLowestLevelEquivalentString());
        // An exponent beyond a long is written out in decimal here.
        assertEquals("1 x 10^(9223372036854775808) FE",
                BigNumber.fromExponentDigit("1", 0, 1, 1).toLowestLevelEquivalentString());
        // The level string switches to term form as AbsoluteInteger does: 4158 = 63 x 66 is digit
        // index 66 of layer 0.
        assertEquals("1 x 2^4158 [layer=0,index=66]",
                level("1", BigInteger.ONE.shiftLeft(4158).toString()).getEnergyLevelString());
    }

    @Test
    void tagAndContainerStateRoundTripKeepEveryLayerAndTheLevel() {
        BigNumber mixed = mixed();
        // Both value and text are compared, so every layer and the level must survive the round
        // trip.
        BigNumber fromTag = BigNumber.fromTag(mixed.toTag());
        assertEquals(0, fromTag.compareTo(mixed));
        assertEquals(mixed.toCalculationString(), fromTag.toCalculationString());
        // fromContainerState replaces the previous 7 completely.
        BigNumber fromState = new BigNumber(7);
        fromState.fromContainerState(mixed.toContainerState());
        assertEquals(0, fromState.compareTo(mixed));
        assertEquals(mixed.toCalculationString(), fromState.toCalculationString());

        // flat digit array: M digits, then K digits, then the digits layer, maxCounter reserved at the end
        CompoundTag flat = new CompoundTag();
        // With M = 2, K = 1 and maxCounter = 1, the array splits into M [5, 0], K [7], digits [9],
        // and maxCounter [3] from the end.
        flat.putLongArray("digits", new long[]{5, 0, 7, 9, 3});
        flat.putInt("M", 2);
        flat.putInt("K", 1);
        flat.putInt("maxCounter", 1);
        flat.putInt("towerHeight", 1);
        BigNumber legacy = new BigNumber(0L);
        legacy.fromContainerState(new ContainerState(flat));
        assertEquals(7L, legacy.getK(0));
        assertEquals(9L, legacy.getDigits(0));
        assertEquals(3L, legacy.getMaxCounter(0));

        // legacy overflow: a non-zero counter coefficient is one level, its K layer is level digit 65536
        CompoundTag overflowed = new CompoundTag();
        overflowed.putString("coefficient", "2");
        CompoundTag overflow = new CompoundTag();
        overflow.putString("coefficient", "5");
        overflowed.put("overflow", overflow);
        // Only a non-zero overflow coefficient counts, so 5 still gives level 1.
        assertEquals("2 x 10^((1) x 2^24772608) FE", BigNumber.fromTag(overflowed).toCalculationString());
        CompoundTag kLayer = new CompoundTag();
        kLayer.putLong("0", 3L);
        overflow.put("K", kLayer);
        // K digit 0 of the overflow becomes level digit 65536, which is layer 1 index 0 of the
        // level, worth 3 x 2^4128768.
        assertEquals("3 x 2^4128768 [layer=1,index=0]", BigNumber.fromTag(overflowed).getEnergyLevelString());

        CompoundTag unreadable = mixed.toTag();
        // A coefficient that doesn't parse, or is 10 or more as 12 is, makes the whole tag read as
        // zero.
        unreadable.putString("coefficient", "abc");
        assertTrue(BigNumber.fromTag(unreadable).isZero());
        unreadable.putString("coefficient", "12");
        assertTrue(BigNumber.fromTag(unreadable).isZero());
        assertTrue(BigNumber.fromTag(null).isZero());
    }

    @Test
    void exponentInputsAndArgumentChecks() {
        // Digit input takes a decimal up to Long.MAX_VALUE, or 2^n with n at most 62, with spaces
        // and leading zeros allowed. 2^63 doesn't fit in a digit.
        assertEquals(42L, BigNumber.parseExponentDigitInput(" 42 "));
        assertEquals(MAX, BigNumber.parseExponentDigitInput("9223372036854775807"));
        assertEquals(1L << 62, BigNumber.parseExponentDigitInput("2^62"));
        assertEquals(1L, BigNumber.parseExponentDigitInput("2 ^ 000"));
        for (String bad : new String[]{null, " ", "-1", "9223372036854775808", "1.5", "2^63", "2^100",
                "3^2", "2^", "2^^1", "2^-1"}) {
            assertThrows(IllegalArgumentException.class, () -> BigNumber.parseExponentDigitInput(bad), bad);
        }

        // the largest power lands in the top digit of the energy level: 2^(41287679 - 24772608)
        BigNumber largest = new BigNumber(1);
        // The level holds four layers of 65536 digits, 16515072 bits, so the largest exponent bit
        // is 24772608 + 16515072 - 1 = 41287679. In the level that bit is 16515071 = 63 x (3 x
        // 65536 + 65535) + 62, the top bit of its last digit.
        largest.addExponentDigitInput(0, 0, "2^41287679");
        assertEquals("4611686018427387904 x 2^16515009 [layer=3,index=65535]", largest.getEnergyLevelString());
        BigNumber number = new BigNumber(1);
        // One bit higher no longer fits in the level and is rejected.
        assertThrows(IllegalArgumentException.class, () -> number.addExponentDigitInput(0, 0, "2^41287680"));
        // Layers run from 0 to 5 and indices from 0 to 65535, and exponents must be non-negative.
        assertThrows(IllegalArgumentException.class, () -> number.addExponentDigitInput(6, 0, "1"));
        assertThrows(IllegalArgumentException.class, () -> number.addExponentDigitInput(0, 65536, "1"));
        assertThrows(IllegalArgumentException.class, () -> number.addExponentDigitInput(0, 0, "12a"));
        assertThrows(IllegalArgumentException.class, () -> number.addExponent(-1L));
        assertThrows(IllegalArgumentException.class, () -> BigNumber.scientific("1", -1L));
        assertThrows(IllegalArgumentException.class, () -> number.setEnergyLevel("1.5"));
        // Energy level strings parse like AbsoluteInteger.parse, so an exact 2.5e3 becomes 2500
        // while 1.5 is rejected.
        number.setEnergyLevel("2.5e3");
        assertEquals("2500", number.getEnergyLevelString());
        // An exponent of 0 can't be decremented.
        assertThrows(IllegalStateException.class, () -> new BigNumber(5).decrementExponent());

        assertThrows(IllegalArgumentException.class, () -> BigNumber.fromExponentDigit("1", 6, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> BigNumber.fromExponentDigit("1", 0, 65536, 1));
        assertThrows(IllegalArgumentException.class, () -> BigNumber.fromExponentDigit("1", 0, 0, -1));
        // The coefficient's magnitude must be at least 1 and below 10, so 10 and -0.09 are
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> BigNumber.fromExponentDigit("10", 0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> BigNumber.fromExponentDigit("-0.09", 0, 0, 1));

        // BigNumber.ZERO is shared and refuses any change.
        assertThrows(UnsupportedOperationException.class, () -> BigNumber.ZERO.add(new BigNumber(1)));
        assertThrows(UnsupportedOperationException.class, () -> BigNumber.ZERO.setEnergyLevel("1"));
    }
}
