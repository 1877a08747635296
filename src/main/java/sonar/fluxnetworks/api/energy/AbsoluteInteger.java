/*
 * Stores an arbitrarily large non-negative integer as little-endian base-2^63 digits, each a
 * non-negative long, in a two-level sparse array of layers addressed by position /
 * BigNumber.DIGITS_SIZE and position % BigNumber.DIGITS_SIZE. All digit access goes through the
 * private get and set pair. get reads unallocated slots as zero. set allocates storage on demand
 * and keeps the per-layer non-zero counts and highestPosition current, which compareTo, the
 * arithmetic loops and the saturating conversions depend on. Values come in from decimal or
 * scientific text, from BigInteger, or from NBT tags (the layered form or a four-layer legacy
 * form), and go out as BigInteger, text or tags. add, subtract, increment, decrement and
 * extractChunk change this instance in place, while multiply, divideAndRemainder, copy and
 * shiftedDigits return new instances.
 */
package sonar.fluxnetworks.api.energy;

import java.math.BigInteger;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

/**
 * Mutable absolute integer using base-2^63 digits stored as non-negative {@link Long}s.
 *
 * <p>Digits are kept in sparse layers of up to 65,536 entries each.</p>
 */
public final class AbsoluteInteger implements Comparable<AbsoluteInteger> {

    /**
     * Number of layers the legacy tag format maps to, one for each named compound read by
     * fromLegacyOverflow.
     */
    private static final int LEGACY_LAYER_COUNT = 4;

    /**
     * Digit count that fillLegacyMaximum fills; its highest position is this value minus one.
     */
    static final int DIGIT_CAPACITY = 262_144;

    /**
     * Equals DIGIT_CAPACITY times 63 bits (262,144 × 63 = 16,515,072) and bounds how many decimal
     * digits parsing accepts.
     */
    static final long BINARY_CAPACITY_BITS = 16_515_072L;

    /**
     * Above this many bits the text conversions switch from an exact decimal string to a summary;
     * the test highestPosition * 63 + 63 <= 4096 allows up to 65 digits, since 65 × 63 = 4095.
     */
    private static final int MAX_EXACT_BITS = 4096;

    /**
     * Decimal length of a number with BINARY_CAPACITY_BITS bits, rounded up plus one, which is
     * roughly 4.97 million digits; normalizeDecimal rejects longer integers before any base
     * conversion runs.
     */
    private static final long MAX_DECIMAL_DIGITS =
            (long) Math.ceil(BINARY_CAPACITY_BITS * Math.log10(2.0)) + 1L;

    /**
     * The outer index is the layer and the inner index is the digit within it; a null or short
     * layer stands for zeros, and the digit at position p lives in layer p / BigNumber.DIGITS_SIZE
     * at index p % BigNumber.DIGITS_SIZE.
     */
    private long[][] layers = new long[0][];
    /**
     * Count of non-zero digits in each layer, kept parallel to layers by set, so that
     * updateHighestPosition, hashCode and toTag can skip empty layers.
     */
    private int[] nonZeroCounts = new int[0];
    /**
     * Position of the most significant non-zero digit, or -1 for zero; compareTo and isZero depend
     * on it being exact.
     */
    private int highestPosition = -1;

    /**
     * Result of distanceFrom: which side is larger and whether the gap is exactly one.
     */
    public enum Distance {
        EQUAL,
        THIS_ONE_HIGHER,
        OTHER_ONE_HIGHER,
        THIS_AT_LEAST_TWO_HIGHER,
        OTHER_AT_LEAST_TWO_HIGHER
    }

    /** Strictly parses a non-negative integer or exact scientific notation. */
    public static AbsoluteInteger parse(String decimal) {
        // Normalization rejects malformed text and expands any exponent first, so the loop below
        // only sees the characters '0' to '9'.
        String value = normalizeDecimal(decimal);
        int firstNonZero = 0;
        while (firstNonZero < value.length() && value.charAt(firstNonZero) == '0') firstNonZero++;
        AbsoluteInteger result = new AbsoluteInteger();
        if (firstNonZero == value.length()) return result;
        value = value.substring(firstNonZero);
        // Each 63-bit digit holds at least 18 decimal digits because 10^18 < 2^63, so this size
        // estimate rarely needs the growth step below.
        int capacity = value.length() / 18 + 2;
        long[] parsed = new long[Math.max(1, capacity)];
        int used = 1;
        // Horner's scheme: each decimal character multiplies the whole accumulated number by ten
        // and adds the character, so "123" passes through 1, 12 and 123.
        for (int character = 0; character < value.length(); character++) {
            long carry = value.charAt(character) - '0';
            for (int position = 0; position < used; position++) {
                long current = parsed[position];
                // This is the full 128-bit product of a digit below 2^63 and ten; both operands
                // are non-negative, so the signed multiplyHigh gives the true high word.
                long productLow = current * 10L;
                long productHigh = Math.multiplyHigh(current, 10L);
                long lowWithCarry = productLow + carry;
                // If adding the carry wraps the low word as an unsigned value, one moves into the
                // high word.
                if (Long.compareUnsigned(lowWithCarry, productLow) < 0) productHigh++;
                // The low 63 bits stay as the digit; the rest of the 128-bit value (the high word
                // shifted up one, plus bit 63 of the low word) becomes the carry into the next
                // digit.
                parsed[position] = lowWithCarry & Long.MAX_VALUE;
                carry = productHigh * 2L + (lowWithCarry >>> 63);
            }
            // A carry left over after the top digit opens a new most significant digit, growing
            // the array by 16 slots when it is full.
            if (carry != 0L) {
                if (used == parsed.length) parsed = Arrays.copyOf(parsed, Math.addExact(used, 16));
                parsed[used++] = carry;
            }
        }
        // set skips zero digits and fixes highestPosition while copying into sparse storage.
        for (int position = 0; position < used; position++) result.set(position, parsed[position]);
        return result;
    }

    /** Normalizes an energy-level decimal to a plain non-negative integer string. */
    private static String normalizeDecimal(String input) {
        if (input == null) throw new IllegalArgumentException("energy level is required");
        String value = input.trim();
        if (value.isEmpty()) throw new IllegalArgumentException("energy level is required");

        // Single pass: the first 'e' or 'E' ends the mantissa, which may hold at most one '.' and
        // otherwise only digits; the characters after the marker are checked by
        // parseScientificExponent.
        int exponentMarker = -1, decimalPoint = -1;
        int mantissaEnd = value.length();
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == 'e' || character == 'E') {
                if (exponentMarker >= 0) throw invalidEnergyLevel();
                exponentMarker = index;
                mantissaEnd = index;
            } else if (index < mantissaEnd && character == '.') {
                if (decimalPoint >= 0) throw invalidEnergyLevel();
                decimalPoint = index;
            } else if (index < mantissaEnd && (character < '0' || character > '9')) {
                throw invalidEnergyLevel();
            }
        }
        // Rejects an empty mantissa such as "e5" and a bare point such as "." or ".e5".
        if (mantissaEnd == 0 || (decimalPoint == 0 && mantissaEnd == 1)) throw invalidEnergyLevel();

        StringBuilder digitsBuilder = new StringBuilder(mantissaEnd);
        for (int index = 0; index < mantissaEnd; index++) {
            char character = value.charAt(index);
            if (character != '.') digitsBuilder.append(character);
        }
        if (digitsBuilder.isEmpty()) throw invalidEnergyLevel();
        int firstNonZero = 0;
        while (firstNonZero < digitsBuilder.length() && digitsBuilder.charAt(firstNonZero) == '0')
            firstNonZero++;
        // An all-zero mantissa yields "0", but its exponent is still parsed, so a malformed or
        // oversized exponent fails here just as it would for a non-zero value.
        if (firstNonZero == digitsBuilder.length()) {
            if (exponentMarker >= 0) parseScientificExponent(value, exponentMarker + 1, 0L);
            return "0";
        }

        // Example "1.5e3": the digits are "15" with one fraction digit and exponent 3, so the
        // shift is 2 and the result is "1500".
        long fractionDigits = decimalPoint < 0 ? 0L : mantissaEnd - decimalPoint - 1L;
        long scientificExponent =
                exponentMarker < 0
                        ? 0L
                        : parseScientificExponent(value, exponentMarker + 1, fractionDigits);
        long decimalShift = scientificExponent - fractionDigits;
        String digits = digitsBuilder.substring(firstNonZero);
        // A non-negative shift appends zeros; the JVM string limit and the capacity limit are both
        // checked before the string is built.
        if (decimalShift >= 0L) {
            long resultLength = digits.length() + decimalShift;
            if (resultLength > Integer.MAX_VALUE - 8)
                throw new IllegalArgumentException("integer is too large for a JVM string");
            if (resultLength > MAX_DECIMAL_DIGITS)
                throw new IllegalArgumentException("energy level exceeds absolute-integer capacity");
            return decimalShift == 0L ? digits : digits + "0".repeat((int) decimalShift);
        }

        // A negative shift drops trailing digits, which is allowed only when all of them are zero.
        // "1.50e1" has shift -1 and gives "15". "15e-2" would remove every digit and "1.5" would
        // drop a 5, so both are rejected.
        long removedDigits = -decimalShift;
        if (removedDigits >= digits.length()) throw invalidEnergyLevel();
        int integerLength = digits.length() - (int) removedDigits;
        for (int index = integerLength; index < digits.length(); index++)
            if (digits.charAt(index) != '0') throw invalidEnergyLevel();
        if (integerLength > MAX_DECIMAL_DIGITS)
            throw new IllegalArgumentException("energy level exceeds absolute-integer capacity");
        return digits.substring(0, integerLength);
    }

    /**
     * Reads an optionally signed decimal exponent from start to the end of the string. It requires
     * at least one digit after any sign and returns 0 for all zeros, as in "1e-00".
     */
    private static long parseScientificExponent(
            String value, int start, long fractionDigits) {
        if (start >= value.length()) throw invalidEnergyLevel();
        boolean negative = false;
        char sign = value.charAt(start);
        if (sign == '+' || sign == '-') {
            negative = sign == '-';
            start++;
        }
        if (start >= value.length()) throw invalidEnergyLevel();
        while (start < value.length() && value.charAt(start) == '0') start++;
        if (start == value.length()) return 0L;
        // The magnitude may exceed the JVM string bound by fractionDigits, because those fraction
        // digits are subtracted again before the shift is used.
        long limit = Integer.MAX_VALUE - 8L + fractionDigits;
        long exponent = 0L;
        for (int index = start; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < '0' || character > '9') throw invalidEnergyLevel();
            int digit = character - '0';
            // The overflow test is written as a division so that exponent * 10 + digit is never
            // computed past limit. A negative exponent this large is reported as a malformed
            // value; a positive one is reported as too large.
            if (exponent > (limit - digit) / 10L) {
                if (negative) throw invalidEnergyLevel();
                throw new IllegalArgumentException("integer is too large for a JVM string");
            }
            exponent = exponent * 10L + digit;
        }
        return negative ? -exponent : exponent;
    }

    /**
     * Shared exception for every malformed-format case, as opposed to the size-limit messages.
     */
    private static IllegalArgumentException invalidEnergyLevel() {
        return new IllegalArgumentException(
                "energy level must be a non-negative integer or exact scientific notation");
    }

    /**
     * Relies on highestPosition being -1 exactly when no non-zero digit is stored.
     */
    public boolean isZero() {
        return highestPosition < 0;
    }

    /**
     * Returns only the least significant base-2^63 digit, which is the value modulo 2^63.
     */
    public long getLowDigit() {
        return get(0);
    }

    /**
     * Deep copy: each allocated layer array is cloned, so later changes to either instance do not
     * affect the other.
     */
    public AbsoluteInteger copy() {
        AbsoluteInteger copy = new AbsoluteInteger();
        copy.layers = new long[layers.length][];
        copy.nonZeroCounts = nonZeroCounts.clone();
        for (int layer = 0; layer < layers.length; layer++)
            if (layers[layer] != null) copy.layers[layer] = layers[layer].clone();
        copy.highestPosition = highestPosition;
        return copy;
    }

    /**
     * Ripple carry: digits equal to Long.MAX_VALUE roll over to zero, so [MAX, 5] becomes [0, 6];
     * the loop is bounded only by the int index range.
     */
    public void increment() {
        for (int position = 0; position < Integer.MAX_VALUE; position++) {
            long current = get(position);
            if (current != Long.MAX_VALUE) {
                set(position, current + 1L);
                return;
            }
            set(position, 0L);
        }
        throw new IllegalStateException("absolute integer exceeds JVM index range");
    }

    /**
     * Adds 2^binaryPower by splitting it into digit position binaryPower / 63 and bit binaryPower
     * % 63; for 130 that means adding 16 at position 2. On overflow the digit keeps current +
     * amount - 2^63, written as amount - available - 1 to stay within long range, and one is
     * carried upward.
     */
    void addPowerOfTwo(long binaryPower) {
        if (binaryPower < 0L || binaryPower / 63L >= Integer.MAX_VALUE)
            throw new IllegalArgumentException("absolute integer exceeds JVM index range");
        int position = (int) (binaryPower / 63L);
        long amount = 1L << (int) (binaryPower % 63L);
        for (; position < Integer.MAX_VALUE; position++) {
            long current = get(position);
            long available = Long.MAX_VALUE - current;
            if (amount <= available) {
                set(position, current + amount);
                return;
            }
            set(position, amount - available - 1L);
            amount = 1L;
        }
        throw new IllegalArgumentException("absolute integer exceeds JVM index range");
    }

    /**
     * Adds amount[offset .. offset + length) to this, aligned so that amount[offset] meets
     * position 0, and keeps going past the source end while a carry remains. A non-zero carry adds
     * exactly one, whatever its value.
     */
    void addDigits(long[] amount, int offset, int length, long initialCarry) {
        int source = offset;
        int end = offset + length;
        int position = 0;
        long carry = initialCarry;
        while (source < end || carry != 0L) {
            long current = get(position), incoming = source < end ? amount[source] : 0L;
            long available = Long.MAX_VALUE - current, next;
            if (carry == 0L) {
                if (incoming <= available) next = current + incoming;
                else {
                    next = incoming - available - 1L;
                    carry = 1L;
                }
            } else {
                // With a carry the sum is current + incoming + 1. It fits only when incoming <
                // available; otherwise the digit keeps that sum minus 2^63, which equals incoming
                // - available.
                if (incoming < available) {
                    next = current + incoming + 1L;
                    carry = 0L;
                } else {
                    next = incoming - available;
                    carry = 1L;
                }
            }
            set(position++, next);
            source++;
        }
    }

    /**
     * Digit-wise addition with a carry of 0 or 1 that runs past both highest positions when the
     * top digits overflow; for example [MAX] plus [1] leaves 0 at position 0 and 1 at position 1.
     */
    public void add(AbsoluteInteger other) {
        if (other == null || other.isZero()) return;
        int maximumPosition = Math.max(highestPosition, other.highestPosition);
        long carry = 0L;
        for (int position = 0; position <= maximumPosition || carry != 0L; position++) {
            long current = get(position), incoming = other.get(position);
            long available = Long.MAX_VALUE - current, next;
            if (carry == 0L) {
                if (incoming <= available) next = current + incoming;
                else {
                    next = incoming - available - 1L;
                    carry = 1L;
                }
            } else if (incoming < available) {
                next = current + incoming + 1L;
                carry = 0L;
            } else {
                next = incoming - available;
                carry = 1L;
            }
            set(position, next);
        }
    }

    /**
     * Non-positive amounts are ignored. When the low digit overflows it stores carry + current -
     * 2^63 and carries one, so adding Long.MAX_VALUE to 1 leaves 0 at position 0 and 1 at position
     * 1.
     */
    public void add(long amount) {
        if (amount <= 0L) return;
        int position = 0;
        long carry = amount;
        while (carry != 0L) {
            long current = get(position), available = Long.MAX_VALUE - current;
            if (carry <= available) {
                set(position, current + carry);
                return;
            } else {
                set(position, carry - available - 1L);
                carry = 1L;
                position++;
            }
        }
    }

    /**
     * A larger subtrahend is rejected before any digit is touched, so a failing call leaves this
     * unchanged.
     */
    public void subtract(AbsoluteInteger other) {
        if (other == null || other.isZero()) return;
        if (compareTo(other) < 0)
            throw new ArithmeticException("absolute integer subtraction underflow");
        long borrow = 0L;
        // The bound is read once because clearing the top digit lowers highestPosition during the
        // loop.
        int maximumPosition = highestPosition;
        for (int position = 0; position <= maximumPosition; position++) {
            long current = get(position), incoming = other.get(position), next;
            if (borrow == 0L) {
                if (current >= incoming) next = current - incoming;
                else {
                    // Borrowing adds 2^63: current - incoming + 2^63 is written as Long.MAX_VALUE
                    // - incoming + current + 1 to avoid overflow, and with an incoming borrow the
                    // extra one is left off.
                    next = Long.MAX_VALUE - incoming + current + 1L;
                    borrow = 1L;
                }
            } else {
                if (current > incoming) {
                    next = current - incoming - 1L;
                    borrow = 0L;
                } else {
                    next = Long.MAX_VALUE - incoming + current;
                    borrow = 1L;
                }
            }
            set(position, next);
        }
        if (borrow != 0L) throw new IllegalStateException("absolute integer borrow underflow");
    }

    /** Exactly multiplies by a non-negative long using 128-bit products and carries. */
    public AbsoluteInteger multiply(long multiplier) {
        if (multiplier < 0L) throw new IllegalArgumentException("multiplier must be non-negative");
        if (multiplier == 0L || isZero()) return new AbsoluteInteger();
        if (multiplier == 1L) return copy();

        AbsoluteInteger result = new AbsoluteInteger();
        long carry = 0L;

        for (int position = 0; position <= highestPosition; position++) {
            long digit = get(position);

            // Each digit times the multiplier is a product below 2^126. Its low 63 bits plus the
            // incoming carry form the result digit, and everything above that becomes the next
            // carry.
            long productLow = digit * multiplier;
            long productHigh = Math.multiplyHigh(digit, multiplier);

            long lowDigit = productLow & Long.MAX_VALUE;
            long sum = lowDigit + carry;
            // lowDigit + carry stays below 2^64, so a negative sum means it passed 2^63 and one
            // more carries upward.
            long radixCarry = sum < 0L ? 1L : 0L;

            result.set(position, sum & Long.MAX_VALUE);

            // The carry is the product shifted right by 63 bits plus that radix carry; since the
            // product is below 2^126, it fits in a long.
            carry = (productHigh << 1) + (productLow >>> 63) + radixCarry;
        }

        // Any final carry becomes one extra digit above the old top.
        if (carry != 0L) result.set(highestPosition + 1, carry);

        return result;
    }

    /**
     * Result of divideAndRemainder; the remainder is always below the divisor.
     */
    public record Division(AbsoluteInteger quotient, long remainder) {}

    /** Divides by a positive long without allocating {@link BigInteger}. */
    public Division divideAndRemainder(long divisor) {
        if (divisor <= 0L) throw new IllegalArgumentException("divisor must be positive");
        if (isZero()) return new Division(new AbsoluteInteger(), 0L);

        AbsoluteInteger quotient = new AbsoluteInteger();
        long remainder = 0L;

        // Restoring binary long division over the 63 value bits of each digit, most significant
        // first. The remainder stays below the divisor, so each quotient bit is 0 or 1; dividing
        // 10 by 3 gives quotient 3 and remainder 1.
        for (int position = highestPosition; position >= 0; position--) {
            long source = get(position);
            long quotientDigit = 0L;

            for (int bit = 62; bit >= 0; bit--) {
                // remainder * 2 + bit can reach 2 * divisor - 1, which is past Long.MAX_VALUE for
                // large divisors, hence the unsigned comparison; the wrapped subtraction still
                // yields the true remainder.
                long shifted = (remainder << 1) | ((source >>> bit) & 1L);
                if (Long.compareUnsigned(shifted, divisor) >= 0) {
                    remainder = shifted - divisor;
                    quotientDigit |= 1L << bit;
                } else remainder = shifted;
            }
            quotient.set(position, quotientDigit);
        }
        return new Division(quotient, remainder);
    }

    /**
     * Any digit above position 0 means the value is at least 2^63, past Long.MAX_VALUE, so the
     * result saturates.
     */
    public long toLongSaturated() {
        if (highestPosition > 0) return Long.MAX_VALUE;
        return get(0);
    }

    /**
     * Caps the saturated long at Integer.MAX_VALUE.
     */
    public int toIntSaturated() {
        return (int) Math.min(Integer.MAX_VALUE, toLongSaturated());
    }

    /**
     * Returns how much extractChunk would take, min(value, maximum), without changing anything. A
     * multi-digit value always covers maximum, and a non-positive maximum quotes zero.
     */
    public long quoteChunk(long maximum) {
        if (maximum <= 0L || isZero()) return 0L;
        if (highestPosition > 0) return maximum;
        return Math.min(get(0), maximum);
    }

    /**
     * Subtracts the quoted amount from this value and returns it.
     */
    public long extractChunk(long maximum) {
        long extracted = quoteChunk(maximum);
        if (extracted <= 0L) return 0L;

        long low = get(0);

        if (low >= extracted) {
            set(0, low - extracted);
            return extracted;
        }

        // The quote exceeds the low digit only when a higher non-zero digit exists, so the low
        // digit borrows 2^63; for example digits [5, 1] minus 10 become [2^63 - 5, 0].
        long borrowedAmount = extracted - low;

        set(0, Long.MAX_VALUE - borrowedAmount + 1L);

        int position = 1;

        // Zero digits in between pass the borrow on by becoming Long.MAX_VALUE, until the first
        // non-zero digit absorbs it.
        while (position <= highestPosition && get(position) == 0L) {
            set(position, Long.MAX_VALUE);
            position++;
        }

        if (position > highestPosition) {
            throw new IllegalStateException("absolute integer borrow underflow");
        }

        set(position, get(position) - 1L);

        return extracted;
    }

    /**
     * Throws on zero. Otherwise it borrows through trailing zero digits, so [0, 0, 1] becomes
     * [MAX, MAX, 0] and highestPosition drops to 1.
     */
    public void decrement() {
        if (isZero()) throw new IllegalStateException("energy level is already zero");

        for (int position = 0; position <= highestPosition; position++) {
            long current = get(position);
            if (current != 0L) {
                set(position, current - 1L);
                return;
            }
            set(position, Long.MAX_VALUE);
        }
    }

    /**
     * Orders the pair with compareTo, then checks whether the larger value is the smaller plus
     * one.
     */
    public Distance distanceFrom(AbsoluteInteger other) {
        int comparison = compareTo(other);
        if (comparison == 0) return Distance.EQUAL;

        AbsoluteInteger larger = comparison > 0 ? this : other;
        AbsoluteInteger smaller = comparison > 0 ? other : this;

        boolean adjacent = larger.isExactlyOneMoreThan(smaller);

        if (comparison > 0)
            return adjacent ? Distance.THIS_ONE_HIGHER : Distance.THIS_AT_LEAST_TWO_HIGHER;

        return adjacent ? Distance.OTHER_ONE_HIGHER : Distance.OTHER_AT_LEAST_TWO_HIGHER;
    }

    /**
     * Checks larger == smaller + 1 without allocating. Adding one to smaller turns its run of
     * Long.MAX_VALUE low digits into zeros and raises the next digit by one, so larger must show
     * zeros there, the raised digit at the pivot and equal digits above; [MAX, 4] + 1 = [0, 5].
     */
    private boolean isExactlyOneMoreThan(AbsoluteInteger smaller) {
        // Fast path for two values of at most one digit each; a smaller value of Long.MAX_VALUE
        // would need a second digit, so it cannot match.
        if (highestPosition == 0 && smaller.highestPosition <= 0) {
            long lower = smaller.get(0);
            return lower != Long.MAX_VALUE && get(0) == lower + 1L;
        }

        int pivot = 0;
        int maximumPosition = Math.max(highestPosition, smaller.highestPosition);

        while (pivot <= maximumPosition && smaller.get(pivot) == Long.MAX_VALUE) {
            if (get(pivot) != 0L) return false;
            pivot++;
        }

        // Keeps pivot + 1 from overflowing in the loop below.
        if (pivot == Integer.MAX_VALUE) return false;

        if (get(pivot) != smaller.get(pivot) + 1L) return false;

        for (int position = pivot + 1; position <= maximumPosition; position++)
            if (get(position) != smaller.get(position)) return false;

        return true;
    }

    @Override
    public int compareTo(AbsoluteInteger other) {
        // Any value sorts above null. Because set keeps highestPosition at the exact top non-zero
        // digit, a higher top position alone decides the order.
        if (other == null) return 1;
        if (highestPosition != other.highestPosition)
            return Integer.compare(highestPosition, other.highestPosition);
        for (int position = highestPosition; position >= 0; position--) {
            int comparison = Long.compareUnsigned(get(position), other.get(position));
            if (comparison != 0) return comparison;
        }
        return 0;
    }

    /**
     * Gives exact decimal text for up to 65 digits. Beyond that it gives a summary naming the top
     * digit, its weight 2^(63 × position), whether any lower non-zero digit exists, and its layer
     * and index; a top digit 7 at position 100 reads "7 x 2^6300" plus " + ..." when other digits
     * are set.
     */
    public String toCalculationString() {
        if (isZero()) return "0";
        if (highestPosition * 63L + 63L <= MAX_EXACT_BITS) return toBigIntegerExact().toString();
        int layer = highestPosition / BigNumber.DIGITS_SIZE, index = highestPosition % BigNumber.DIGITS_SIZE;
        long power = highestPosition * 63L;
        return Long.toString(get(highestPosition))
                + " x 2^"
                + power
                + (countNonZero() > 1 ? " + ..." : "")
                + " [layer="
                + layer
                + ",index="
                + index
                + "]";
    }

    /**
     * Uses the same threshold as toCalculationString: exact text when it fits, the summary
     * otherwise.
     */
    public String toInputString() {
        if (isZero()) return "0";
        if (highestPosition * 63L + 63L > MAX_EXACT_BITS) return toCalculationString();
        return toBigIntegerExact().toString();
    }

    /**
     * Mixes highestPosition with the array hash of each layer that holds a non-zero digit.
     */
    @Override
    public int hashCode() {
        int result = highestPosition;
        for (int layer = 0; layer < layers.length; layer++)
            if (layers[layer] != null && nonZeroCounts[layer] != 0)
                result = 31 * result + Arrays.hashCode(layers[layer]);
        return result;
    }

    /** Exact conversion to a {@link BigInteger}. */
    public BigInteger toBigIntegerExact() {
        // Sums each non-zero digit shifted left by 63 bits per position.
        BigInteger result = BigInteger.ZERO;
        for (int position = highestPosition; position >= 0; position--) {
            long digit = get(position);
            if (digit != 0L)
                result = result.add(BigInteger.valueOf(digit).shiftLeft(position * 63));
        }
        return result;
    }

    /** Exact conversion from a non-negative {@link BigInteger}. */
    public static AbsoluteInteger fromBigInteger(BigInteger value) {
        if (value == null || value.signum() < 0)
            throw new IllegalArgumentException("value must be non-negative");
        AbsoluteInteger result = new AbsoluteInteger();
        if (value.signum() == 0) return result;
        // Pack the bytes, least significant first, into 63-bit digits using bit shifts.
        byte[] bytes = value.toByteArray(); // big-endian two's complement; value is non-negative
        int position = 0;
        long digit = 0L;
        int digitBits = 0;
        // Bytes come least significant first. Since 63 is not a multiple of eight, after seven
        // whole bytes (56 bits) only 7 bits remain, and the next byte is split across two digits.
        for (int i = bytes.length - 1; i >= 0; i--) {
            int nextByte = bytes[i] & 0xFF;
            int availableBits = 63 - digitBits;
            if (availableBits >= 8) {
                digit |= (long) nextByte << digitBits;
                digitBits += 8;
                if (digitBits == 63) {
                    result.set(position++, digit);
                    digit = 0L;
                    digitBits = 0;
                }
            } else {
                // Take only the bits needed to fill the digit
                int lowMask = (1 << availableBits) - 1;
                digit |= (long) (nextByte & lowMask) << digitBits;
                result.set(position++, digit);
                // The byte's remaining high bits start the next digit; after a 7-bit fill, for
                // example, the new digit begins holding 1 bit.
                digit = nextByte >>> availableBits;
                digitBits = 8 - availableBits;
            }
        }
        // A partly filled top digit is stored only if it is non-zero; a leading zero sign byte
        // adds nothing.
        if (digit != 0L) result.set(position, digit);
        return result;
    }

    /**
     * Exposes highestPosition, which is -1 for zero.
     */
    int highestDigitPosition() {
        return highestPosition;
    }

    /**
     * Reads a digit; positions outside the stored range read as zero.
     */
    long digitAt(int position) {
        return get(position);
    }

    /** Returns a copy shifted right by whole base-2^63 digits without touching a {@link BigInteger}. */
    AbsoluteInteger shiftedDigits(int positions) {
        // Equal to floor division by 2^(63 × positions): lower digits are dropped, and a shift
        // past the top digit yields zero.
        if (positions < 0) throw new IllegalArgumentException("positions must be non-negative");
        AbsoluteInteger result = new AbsoluteInteger();
        for (int position = positions; position <= highestPosition; position++) {
            long value = get(position);
            if (value != 0L) result.set(position - positions, value);
        }
        return result;
    }

    /** Persists only non-zero sparse digits; the key is the digit's index within its layer. */
    public CompoundTag toTag() {
        // Layer keys are "layer" followed by the layer number, so that fromTag can rebuild each
        // position as layer × BigNumber.DIGITS_SIZE + index.
        CompoundTag tag = new CompoundTag();
        for (int layer = 0; layer < layers.length; layer++) {
            if (layers[layer] == null || nonZeroCounts[layer] == 0) continue;
            CompoundTag layerTag = new CompoundTag();
            for (int index = 0; index < layers[layer].length; index++)
                if (layers[layer][index] != 0L)
                    layerTag.putLong(Integer.toString(index), layers[layer][index]);
            tag.put("layer" + layer, layerTag);
        }
        return tag;
    }

    /**
     * Reverses toTag, skipping rather than failing on anything malformed: keys without the "layer"
     * prefix or a numeric suffix, layers outside 0 to Short.MAX_VALUE, indices outside a layer,
     * and negative digits.
     */
    public static AbsoluteInteger fromTag(CompoundTag tag) {
        AbsoluteInteger result = new AbsoluteInteger();
        if (tag == null) return result;
        for (String layerKey : tag.getAllKeys()) {
            if (!layerKey.startsWith("layer")) continue;
            int layer;
            try {
                layer = Integer.parseInt(layerKey.substring(5));
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (layer < 0 || layer > Short.MAX_VALUE) continue;
            CompoundTag layerTag = tag.getCompound(layerKey);
            for (String key : layerTag.getAllKeys()) {
                try {
                    int index = Integer.parseInt(key);
                    long value = layerTag.getLong(key);
                    if (index < 0 || index >= BigNumber.DIGITS_SIZE || value < 0L) continue;
                    result.set(layer * BigNumber.DIGITS_SIZE + index, value);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Maps the four legacy compounds "m", "K", "digits" and "maxCounter" to layers 0 to 3, in that
     * order. An "overflow" key replaces them with the largest legacy value. Otherwise, when no
     * digit was read and a "coefficient" string other than "0" is present, the value becomes one.
     */
    static AbsoluteInteger fromLegacyOverflow(CompoundTag tag) {
        AbsoluteInteger result = new AbsoluteInteger();
        result.readLegacyLayer(tag.getCompound("m"), 0);
        result.readLegacyLayer(tag.getCompound("K"), 1);
        result.readLegacyLayer(tag.getCompound("digits"), 2);
        result.readLegacyLayer(tag.getCompound("maxCounter"), 3);
        if (tag.contains("overflow")) result.fillLegacyMaximum();
        else if (result.isZero() && tag.contains("coefficient")) {
            if (!"0".equals(tag.getString("coefficient"))) {
                result.increment();
            }
        }
        return result;
    }

    /**
     * Applies the same index and sign filtering as fromTag, for a single layer.
     */
    private void readLegacyLayer(CompoundTag tag, int layer) {
        for (String key : tag.getAllKeys()) {
            try {
                int index = Integer.parseInt(key);
                long value = tag.getLong(key);
                if (index < 0 || index >= BigNumber.DIGITS_SIZE || value < 0L) continue;
                set(layer * BigNumber.DIGITS_SIZE + index, value);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Positions that are negative, in a missing or null layer, or past a layer's allocated length
     * read as zero; this is what keeps the storage sparse.
     */
    private long get(int position) {
        if (position < 0) return 0L;
        int layer = position / BigNumber.DIGITS_SIZE, index = position % BigNumber.DIGITS_SIZE;
        if (layer >= layers.length || layers[layer] == null || index >= layers[layer].length)
            return 0L;
        return layers[layer][index];
    }

    /**
     * The only method that writes single digits. It rejects negative values, skips storing zero
     * into unallocated space, and grows storage on demand.
     */
    private void set(int position, long value) {
        int layer = position / BigNumber.DIGITS_SIZE, index = position % BigNumber.DIGITS_SIZE;
        if (layer < 0 || value < 0L) throw new IllegalArgumentException("invalid absolute-integer digit");
        if (value == 0L
                && (layer >= layers.length || layers[layer] == null || index >= layers[layer].length))
            return;
        ensureLayerCapacity(layer);
        // New layers start at 16 slots or just enough for index, then grow by doubling, capped at
        // BigNumber.DIGITS_SIZE; index 20 in a 16-slot layer grows it to 32.
        if (layers[layer] == null)
            layers[layer] = new long[Math.min(BigNumber.DIGITS_SIZE, Math.max(16, index + 1))];
        else if (index >= layers[layer].length) {
            int nextLength =
                    Math.min(
                            BigNumber.DIGITS_SIZE,
                            Math.max(index + 1, Math.max(16, layers[layer].length * 2)));
            layers[layer] = Arrays.copyOf(layers[layer], nextLength);
        }
        // Updates the per-layer count on zero/non-zero transitions, then highestPosition: raising
        // it is immediate, but clearing the top digit requires a rescan.
        long previous = layers[layer][index];
        if (previous == 0L && value != 0L) nonZeroCounts[layer]++;
        if (previous != 0L && value == 0L) nonZeroCounts[layer]--;
        layers[layer][index] = value;
        if (value != 0L && position > highestPosition) highestPosition = position;
        if (value == 0L && position == highestPosition) updateHighestPosition();
    }

    /**
     * Scans layers from the top, using nonZeroCounts to skip empty ones, for the highest non-zero
     * digit; the result is -1 if there is none.
     */
    private void updateHighestPosition() {
        for (int layer = layers.length - 1; layer >= 0; layer--) {
            if (layers[layer] == null || nonZeroCounts[layer] == 0) continue;
            for (int index = layers[layer].length - 1; index >= 0; index--)
                if (layers[layer][index] != 0L) {
                    highestPosition = layer * BigNumber.DIGITS_SIZE + index;
                    return;
                }
        }
        highestPosition = -1;
    }

    /**
     * Total number of non-zero digits, which the summary text uses to decide whether to print " +
     * ...".
     */
    private int countNonZero() {
        int total = 0;
        for (int count : nonZeroCounts) total += count;
        return total;
    }

    /**
     * Grows the outer arrays so they can hold the given layer, at least doubling, and keeps layers
     * and nonZeroCounts the same length.
     */
    private void ensureLayerCapacity(int layer) {
        if (layer < layers.length) return;
        int nextLength = Math.max(layer + 1, Math.max(1, layers.length * 2));
        layers = Arrays.copyOf(layers, nextLength);
        nonZeroCounts = Arrays.copyOf(nonZeroCounts, nextLength);
    }

    /**
     * Sets every digit of the first LEGACY_LAYER_COUNT layers to Long.MAX_VALUE, allocating
     * full-size layers. It writes the counts and highestPosition directly instead of going through
     * set.
     */
    private void fillLegacyMaximum() {
        ensureLayerCapacity(LEGACY_LAYER_COUNT - 1);
        for (int layer = 0; layer < LEGACY_LAYER_COUNT; layer++) {
            if (layers[layer] == null || layers[layer].length < BigNumber.DIGITS_SIZE)
                layers[layer] = new long[BigNumber.DIGITS_SIZE];
            Arrays.fill(layers[layer], Long.MAX_VALUE);
            nonZeroCounts[layer] = BigNumber.DIGITS_SIZE;
        }
        highestPosition = DIGIT_CAPACITY - 1;
    }
}
