/*
 * Holds an energy amount as a BigDecimal coefficient times ten to a non-negative integer exponent.
 * That exponent is kept as base-2^63 digits in six lazily allocated long arrays of up to 65536
 * entries each, plus an AbsoluteInteger energy level that absorbs carries out of the top array.
 * Setters keep each array's non-zero count in step and mark a cached digest of the highest
 * exponent digit dirty, which comparisons rebuild before use. Addition and subtraction align
 * coefficients only when the decimal exponents differ by at most 60; otherwise the smaller operand
 * is dropped. Values convert to longs, doubles, strings, NBT tags and container states.
 */
package sonar.fluxnetworks.api.energy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * 超高精度统一能量数值系统.
 *
 * <h3>架构与约束:</h3>
 * <ul>
 * <li>指数底数统一采用 2^63 BASE</li>
 * <li><b>有效数部分(Coefficient)</b>: 使用 {@link BigDecimal} 存储，归一化为 [1,10)</li>
 * <li><b>指数部分:</b> 六层 lazy long 数组 (m, K, digits, maxCounter, maxPlus1, maxPlus2), 每层 65536 个数位,
 * 第 p 个数位 (p = 层 * 65536 + 索引) 的权重为 2^(63 * p). 所有层溢出后进位到 {@link AbsoluteInteger} 能量等级.</li>
 * <li>最终表示: <code>BigDecimal * 10 ^ (层数组指数 + 能量等级 * 2^24772608) FE</code></li>
 * </ul>
 */

public final class BigNumber implements Comparable<BigNumber> {

    // ==================== 全域编解码设置 ====================
    public static final int PRECISION_THRESHOLD = 60;
    /**
     * Digits per layer: layer L, index i is exponent position L*65536+i and weighs
     * 2^(63*position), so layer 1 index 0 weighs 2^4128768.
     */
    public static final int DIGITS_SIZE = 65536;
    public static final int EXPONENT_LAYER_COUNT = 6;
    /**
     * 63 bits times 65536 digits times 6 layers is 24772608 bits of local exponent. A carry out of
     * the top layer is one energy-level unit, worth 2^24772608 in the decimal exponent.
     */
    public static final long ENERGY_LEVEL_EXPONENT_POWER = 63L * DIGITS_SIZE * EXPONENT_LAYER_COUNT;
    public static final long DIGIT_MAX = Long.MAX_VALUE;
    public static final int MAX_NESTING_DEPTH = 64;
    /**
     * Bit-length limit for expanding the exponent into a BigInteger. highestExponentBit rounds up
     * to whole 63-bit digits, so only m indices 0..64 pass (65*63 = 4095, while 66*63 = 4158).
     */
    private static final int MAX_EXACT_EXPONENT_BITS = 4096;
    // 每个指数数位所占的二进制位数
    private static final int BIT_COUNT = 63;
    /**
     * Display coefficients are rounded to eight significant digits with halves going up, so
     * 1.234567891 shows as 1.2345679.
     */
    private static final MathContext DISPLAY_COEFFICIENT_CONTEXT = new MathContext(8, RoundingMode.HALF_UP);
    /**
     * Ratio between the weights of neighbouring exponent digits. Every stored digit lies in [0,
     * 2^63 - 1], so a digit plus a carry can exceed Long.MAX_VALUE, and the adders below split
     * such sums by hand.
     */
    public static final BigInteger BASE = BigInteger.ONE.shiftLeft(BIT_COUNT);
    public static final BigDecimal THRESHOLD_1E300 = new BigDecimal("1E300");
    public static final BigInteger THRESHOLD_1E300_BI = BigInteger.TEN.pow(300);
    public static final int MAX_K = 16384;
    private static final BigNumber DOUBLE_MAX = new BigNumber(new BigDecimal(Double.toString(Double.MAX_VALUE)), true);
    private static final BigNumber NEGATIVE_DOUBLE_MAX = new BigNumber(new BigDecimal(Double.toString(-Double.MAX_VALUE)), true);

    // ==================== 字段 ====================

    /** 有效数部分 [1, 10) */
    private BigDecimal coefficient;

    // 指数部分 lazy 数组, 默认为小端序(最低有效位在索引 0)
    private long[] m;           // layer 0
    /**
     * Like m, each layer array stays null until a non-zero digit is written. It grows by doubling
     * up to 65536 entries, may carry trailing zeros, and is set back to null when its non-zero
     * count reaches zero.
     */
    private long[] K;           // layer 1
    private long[] digits;    // layer 2
    private long[] maxCounter;        // layer 3
    private long[] maxPlus1;      // layer 4
    private long[] maxPlus2;      // layer 5

    // 能量等级与各层非零计数
    private AbsoluteInteger energyLevel = new AbsoluteInteger();
    /**
     * Count of non-zero entries in the matching array, kept in step by every writer. isXFull,
     * localExponentDigitCount, writeLayer and the fast paths that look only at m[0] rely on these
     * counts instead of scanning.
     */
    private int mNonZeroCount;
    private int kNonZeroCount;
    private int digitsNonZeroCount;
    private int maxCounterNonZeroCount;
    private int maxPlus1NonZeroCount;
    private int maxPlus2NonZeroCount;

    /** 最高非零指数位的摘要: 高位存层与索引, 低位存数值. */
    private long digestHigh;
    /**
     * digestHigh packs the layer into bits 61-63 and the index into bits 45-60, and digestLow is
     * that digit's value. Unsigned comparison of the pair therefore orders exponents by top
     * position first, then by top value.
     */
    private long digestLow;
    /**
     * Set whenever exponent digits or the energy level change; ensureDigestClean rescans only when
     * it is set.
     */
    private boolean digestDirty;

    /**
     * Fixed at construction; checkMutable throws for immutable instances such as ZERO and the
     * double bounds.
     */
    private final boolean immutable;

    // ==================== 常见对象 ====================

    public static final BigNumber ZERO = new BigNumber(BigDecimal.ZERO, true);

    /** Compact exact representation for stored exponent digit {@code digit} at the given logical position. */
    public record ExponentDigit(int layer, int index, long digit) {}

    /** Current number of non-zero digits in each active exponent layer. */
    public record ExponentLayerUsage(
            int m,
            int k,
            int digits,
            int maxCounter,
            int maxPlus1,
            int maxPlus2
    ) {
        /**
         * Four-counter form; the counts for the top two layers are set to zero.
         */
        public ExponentLayerUsage(int m, int k, int digits, int maxCounter) {
            this(m, k, digits, maxCounter, 0, 0);
        }

        /**
         * Sum of all six counts. Each count is at most 65536, so the total stays at or below
         * 393216.
         */
        public int total() {
            return m + k + digits + maxCounter + maxPlus1 + maxPlus2;
        }
    }

    // ==================== 构造 ====================

    public BigNumber(BigDecimal coefficient) {
        // Builds a mutable number; normalization happens in the two-argument constructor.
        this(coefficient, false);
    }

    /**
     * Rejects null and records immutability. It then clears the digest and normalizes the
     * coefficient, moving its decimal exponent into m[0] when the value is 10 or more.
     */
    public BigNumber(BigDecimal coefficient, boolean immutable) {
        if (coefficient == null) {
            throw new IllegalArgumentException("coefficient cannot be null");
        }
        this.immutable = immutable;
        // Runs before initializeCoefficient because initZero clears digestDirty; the reverse order
        // would lose the dirty flag set when m[0] is written.
        initZero();
        initializeCoefficient(coefficient);
    }

    /**
     * Double.toString keeps the short decimal text, so 0.1 becomes exactly 0.1 instead of its
     * binary expansion. NaN and infinities make the BigDecimal constructor throw
     * NumberFormatException.
     */
    public BigNumber(double coeff) {
        this(new BigDecimal(Double.toString(coeff)));
    }

    /**
     * Any BigDecimal text is accepted; "12345" becomes coefficient 1.2345 with m[0] = 4.
     */
    public BigNumber(String coeff) {
        this(new BigDecimal(coeff));
    }

    public BigNumber(long value) {
        this(BigDecimal.valueOf(value));
    }

    public static BigNumber valueOf(long value) {
        return new BigNumber(BigDecimal.valueOf(value), false);
    }

    /**
     * The coefficient's own decimal exponent lands in m[0] first, and the extra exponent is added
     * on top with carry. ("12", 5) gives coefficient 1.2 with m[0] = 1 + 5 = 6, which is 1.2E6.
     */
    public static BigNumber scientific(String coefficient, long exponent) {
        if (exponent < 0L) {
            throw new IllegalArgumentException("exponent must be non-negative");
        }
        BigNumber result = new BigNumber(coefficient);
        result.addExponent(exponent);
        return result;
    }

    /**
     * The exponent text must be plain decimal digits. It may exceed long and carries into higher
     * layers or the energy level.
     */
    public static BigNumber scientific(String coefficient, String exponent) {
        BigNumber result = new BigNumber(coefficient);
        result.addExponent(exponent);
        return result;
    }

    /**
     * Each AbsoluteInteger digit is added at the same exponent position; parts beyond the six
     * layers go to the energy level.
     */
    public static BigNumber scientific(String coefficient, AbsoluteInteger exponent) {
        BigNumber result = new BigNumber(coefficient);
        result.addExponent(exponent);
        return result;
    }

    public static BigNumber valueOf(AbsoluteInteger value) {
        // Null and zero both give a fresh mutable zero rather than the shared ZERO constant.
        if (value == null || value.isZero()) {
            return new BigNumber(0L);
        }
        return new BigNumber(new BigDecimal(value.toBigIntegerExact()), false);
    }

    /**
     * Creates a number from a normalized coefficient and one stored exponent digit.
     * The value is {@code coefficient * 10^(digit * 2^(63 * (layer * 65536 + index)))}.
     */
    public static BigNumber fromExponentDigit(String coefficient, int layer, int index, long digit) {
        // Layer, index and digit are checked before any object is built, so invalid input never
        // yields a partly set number.
        if (layer < 0 || layer >= EXPONENT_LAYER_COUNT) {
            throw new IllegalArgumentException("layer must be in [0, " + (EXPONENT_LAYER_COUNT - 1) + "]");
        }
        if (index < 0 || index >= DIGITS_SIZE) {
            throw new IllegalArgumentException("index must be in [0, " + (DIGITS_SIZE - 1) + "]");
        }
        if (digit < 0L) {
            throw new IllegalArgumentException("digit must be in [0, Long.MAX_VALUE]");
        }
        // Trailing zeros are stripped before the range check, so "5.00" passes as 5. A zero
        // coefficient skips the check at any scale.
        BigDecimal parsed = new BigDecimal(coefficient).stripTrailingZeros();
        BigDecimal absolute = parsed.abs();
        if (parsed.signum() != 0
                && (absolute.compareTo(new BigDecimal("0.1")) < 0
                || absolute.compareTo(BigDecimal.TEN) >= 0)) {
            throw new IllegalArgumentException("coefficient must be normalized to [0.1, 10)");
        }
        BigNumber result = new BigNumber(parsed);
        // A zero digit leaves the plain coefficient. Otherwise the digit is written and normalize
        // runs, which moves a coefficient in [0.1, 1) one step into the exponent: ("0.5", 0, 0, 3)
        // is 0.5 x 10^3 and ends as 5 x 10^2. A zero coefficient is cleared instead.
        if (digit != 0L) {
            switch (layer) {
                case 0 -> result.setM(index, digit);
                case 1 -> result.setK(index, digit);
                case 2 -> result.setDigits(index, digit);
                case 3 -> result.setMaxCounter(index, digit);
                case 4 -> result.setMaxPlus1(index, digit);
                case 5 -> result.setMaxPlus2(index, digit);
                default -> throw new IllegalStateException("unreachable layer");
            }
            result.normalize();
        }
        return result;
    }

    /** Creates a scientific number then adds one exponent digit in the same stored-array notation. */
    public static BigNumber fromExponentDigitInput(String coefficient, int layer, int index, String digitInput) {
        // Building with digit 0 reuses fromExponentDigit's checks of the coefficient, layer and
        // index before the input is parsed. The final normalize brings a coefficient below one
        // into [1, 10).
        BigNumber result = fromExponentDigit(coefficient, layer, index, 0L);
        result.addExponentDigitInput(layer, index, digitInput);
        result.normalize();
        return result;
    }

    /**
     * Parses player-facing stored-array input: a non-negative decimal integer, or {@code 2^k} when it
     * fits in {@code long}. The value is not multiplied by any coefficient at parse time.
     */
    public static long parseExponentDigitInput(String input) {
        // Null and blank input are rejected before any parsing.
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("exponent digit is required");
        }
        String value = input.strip();
        int powerMarker = value.indexOf('^');
        if (powerMarker < 0) {
            try {
                // Long.parseLong enforces the long range. A parsed negative is turned into the
                // same failure so both cases report the shared message.
                long digit = Long.parseLong(value);
                if (digit < 0L) {
                    throw new NumberFormatException();
                }
                return digit;
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("exponent digit must be 0..Long.MAX_VALUE or 2^0..2^62");
            }
        }
        // Exactly one '^' is allowed and the base must be the text "2" after stripping, so "3^4"
        // and "2^2^2" fail.
        if (powerMarker != value.lastIndexOf('^') || !value.substring(0, powerMarker).strip().equals("2")) {
            throw new IllegalArgumentException("exponent digit must be 0..Long.MAX_VALUE or 2^0..2^62");
        }
        String exponentText = value.substring(powerMarker + 1).strip();
        if (exponentText.isEmpty()) {
            throw new IllegalArgumentException("exponent digit must be 0..Long.MAX_VALUE or 2^0..2^62");
        }
        // Leading zeros of the power are skipped, so "2^007" means 2^7. An all-zero power such as
        // "2^00" returns 2^0 = 1.
        int firstNonZero = 0;
        while (firstNonZero < exponentText.length() && exponentText.charAt(firstNonZero) == '0') {
            firstNonZero++;
        }
        String significantExponent = exponentText.substring(firstNonZero);
        if (significantExponent.isEmpty()) {
            return 1L;
        }
        for (int index = 0; index < significantExponent.length(); index++) {
            char character = significantExponent.charAt(index);
            if (character < '0' || character > '9') {
                throw new IllegalArgumentException("exponent digit must be 0..Long.MAX_VALUE or 2^0..2^62");
            }
        }
        // Any power with three or more significant digits is above 62, so it is rejected before
        // Integer.parseInt.
        if (significantExponent.length() > 2) {
            throw new IllegalArgumentException("exponent digit must be 0..Long.MAX_VALUE or 2^0..2^62");
        }
        int exponent = Integer.parseInt(significantExponent);
        if (exponent > 62) {
            throw new IllegalArgumentException("exponent digit must be 0..Long.MAX_VALUE or 2^0..2^62");
        }
        // 2^62 is the largest power of two that fits a positive long; "2^10" returns 1024.
        return 1L << exponent;
    }

    /**
     * Adds the input to the exponent, starting at an exactly located stored exponent digit.
     * If the local layers carry past the top, the energy level advances.
     */
    public void addExponentDigitInput(int layer, int index, String input) {
        // Mutability and all arguments are checked before state changes. Parsing also completes
        // before any digit is written, so a rejected input leaves the number as it was.
        checkMutable();
        if (layer < 0 || layer >= EXPONENT_LAYER_COUNT) {
            throw new IllegalArgumentException("layer must be in [0, " + (EXPONENT_LAYER_COUNT - 1) + "]");
        }
        if (index < 0 || index >= DIGITS_SIZE) {
            throw new IllegalArgumentException("index must be in [0, " + (DIGITS_SIZE - 1) + "]");
        }
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("exponent digit is required");
        }
        // A zero value has no exponent to grow, so the input is not parsed at all.
        if (coefficient.signum() == 0) {
            return;
        }
        String value = input.strip();
        // Flattened digit position: layer 2, index 5 is 2*65536 + 5 = 131077.
        int startPosition = layer * DIGITS_SIZE + index;
        int powerMarker = value.indexOf('^');
        if (powerMarker < 0) {
            // Plain decimal input is converted to base-2^63 digits and added from this position,
            // with carries moving upward.
            addExponentDecimalAtPosition(value, startPosition);
            return;
        }
        if (powerMarker != value.lastIndexOf('^')
                || !value.substring(0, powerMarker).strip().equals("2")) {
            throw invalidSpanningDigit();
        }
        String exponentText = value.substring(powerMarker + 1).strip();
        // Binary weight of the start position: each position is worth 63 binary places, so layer 0
        // index 1 starts at 2^63.
        long startBinaryPower = (long) startPosition * BIT_COUNT;
        // The largest allowed power keeps startBinaryPower plus the power below
        // ENERGY_LEVEL_EXPONENT_POWER plus the energy level's binary capacity.
        long maximumPower = ENERGY_LEVEL_EXPONENT_POWER + AbsoluteInteger.BINARY_CAPACITY_BITS - 1L - startBinaryPower;
        long inputPower = parseBoundedNonNegativeLong(exponentText, maximumPower);
        long totalBinaryPower = startBinaryPower + inputPower;
        // Below the energy level, 2^total is a single digit. At layer 0 index 1 with "2^70", the
        // total of 133 gives position 133 / 63 = 2 and digit 1 << (133 % 63) = 128, since 128 x
        // 2^126 = 2^133.
        if (totalBinaryPower < ENERGY_LEVEL_EXPONENT_POWER) {
            int targetPosition = (int) (totalBinaryPower / BIT_COUNT);
            long digit = 1L << (int) (totalBinaryPower % BIT_COUNT);
            addExponentDigitAtPosition(targetPosition, digit);
            return;
        }
        // The power is applied to a copy, and the field is swapped only after addPowerOfTwo
        // returns, so a failure there leaves the level unchanged.
        AbsoluteInteger nextLevel = energyLevel.copy();
        nextLevel.addPowerOfTwo(totalBinaryPower - ENERGY_LEVEL_EXPONENT_POWER);
        energyLevel = nextLevel;
        digestDirty = true;
    }

    /**
     * Compares the significant digits as text against the maximum, so parsing can never overflow.
     * With maximum 500, "0501" strips to "501", which has the same length as "500" and sorts above
     * it, so it is rejected. An all-zero string returns 0.
     */
    private static long parseBoundedNonNegativeLong(String input, long maximum) {
        if (input.isEmpty()) {
            throw invalidSpanningDigit();
        }
        int firstNonZero = 0;
        while (firstNonZero < input.length() && input.charAt(firstNonZero) == '0') {
            firstNonZero++;
        }
        for (int i = 0; i < input.length(); i++) {
            char character = input.charAt(i);
            if (character < '0' || character > '9') {
                throw invalidSpanningDigit();
            }
        }
        if (firstNonZero == input.length()) {
            return 0L;
        }
        String significant = input.substring(firstNonZero);
        String limit = Long.toString(maximum);
        if (significant.length() > limit.length()
                || (significant.length() == limit.length() && significant.compareTo(limit) > 0)) {
            throw invalidSpanningDigit();
        }
        return Long.parseLong(significant);
    }

    private static IllegalArgumentException invalidSpanningDigit() {
        return new IllegalArgumentException(
                "exponent digit must be a non-negative decimal integer or an in-range power of two");
    }

    public static BigNumber valueOf(BigInteger value) {
        return new BigNumber(new BigDecimal(value), false);
    }

    // ==================== 内部初始化 ====================

    private void initZero() {
        // Only the digest is reset here, to the zero exponent; the layers are left as they are.
        digestHigh = 0;
        digestLow = 0;
        digestDirty = false;
    }

    private void initializeCoefficient(BigDecimal value) {
        // Moves the decimal exponent of value into m[0] and keeps the coefficient in [1, 10). It
        // assigns m without looking at the old array, so replaceLowExponentValue clears m[0]
        // before calling it.
        BigDecimal normalized = value.stripTrailingZeros();
        if (normalized.signum() == 0) {
            coefficient = BigDecimal.ZERO;
            return;
        }
        // Decimal position of the leading digit. 12345 has precision 5 and scale 0, giving 4. 1E+5
        // after stripping has precision 1 and scale -5, giving 5. 0.25 has precision 2 and scale
        // 2, giving -1.
        int decimalExponent = normalized.precision() - normalized.scale() - 1;
        if (decimalExponent > 0) {
            coefficient = normalized.scaleByPowerOfTen(-decimalExponent);
            m = new long[1];
            m[0] = decimalExponent;
            mNonZeroCount = 1;
            digestDirty = true;
        } else {
            // Values below 10 keep exponent 0. Below 1, the coefficient stays under one because
            // the exponent cannot go negative, so 0.25 is stored as 0.25.
            coefficient = normalized;
        }
    }

    private void checkMutable() {
        // The writers call this first, so an immutable instance throws before any field changes.
        if (immutable) {
            throw new UnsupportedOperationException("Cannot modify immutable BigNumber");
        }
    }

    // ==================== 查询方法 ====================

    public BigDecimal getCoefficient() { return coefficient; }

    public boolean isImmutable() {
        return immutable;
    }

    public boolean isZero() {
        return coefficient.signum() == 0;
    }

    public int signum() {
        return coefficient.signum();
    }

    /**
     * A layer counts as full when all 65536 slots hold non-zero digits; this is read from the
     * counts without scanning.
     */
    public boolean isMFull() { return mNonZeroCount >= DIGITS_SIZE; }
    public boolean isKFull() { return kNonZeroCount >= DIGITS_SIZE; }
    public boolean isDigitsFull() { return digitsNonZeroCount >= DIGITS_SIZE; }
    public boolean isMaxCounterFull() { return maxCounterNonZeroCount >= DIGITS_SIZE; }
    public boolean isMaxPlus1Full() { return maxPlus1NonZeroCount >= DIGITS_SIZE; }
    public boolean isMaxPlus2Full() { return maxPlus2NonZeroCount >= DIGITS_SIZE; }

    public ExponentLayerUsage getExponentLayerUsage() {
        return new ExponentLayerUsage(
                mNonZeroCount,
                kNonZeroCount,
                digitsNonZeroCount,
                maxCounterNonZeroCount,
                maxPlus1NonZeroCount,
                maxPlus2NonZeroCount
        );
    }

    // ==================== 层数组访问 ====================

    public long getM(int index) {
        // Indices outside the range or beyond the allocated length read as 0, so unallocated
        // storage behaves like zero digits.
        if (index < 0 || index >= DIGITS_SIZE || m == null || index >= m.length) return 0L;
        return m[index];
    }
    public long getK(int index) {
        if (index < 0 || index >= DIGITS_SIZE || K == null || index >= K.length) return 0L;
        return K[index];
    }
    public long getDigits(int index) {
        if (index < 0 || index >= DIGITS_SIZE || digits == null || index >= digits.length) return 0L;
        return digits[index];
    }
    public long getMaxCounter(int index) {
        if (index < 0 || index >= DIGITS_SIZE || maxCounter == null || index >= maxCounter.length) return 0L;
        return maxCounter[index];
    }
    public long getMaxPlus1(int index) {
        if (index < 0 || index >= DIGITS_SIZE || maxPlus1 == null || index >= maxPlus1.length) return 0L;
        return maxPlus1[index];
    }
    public long getMaxPlus2(int index) {
        if (index < 0 || index >= DIGITS_SIZE || maxPlus2 == null || index >= maxPlus2.length) return 0L;
        return maxPlus2[index];
    }

    /** Returns the exponent layer/index/digit when exactly one layer digit is present; {@link Optional#empty()} for multi-term storage. */
    public Optional<ExponentDigit> getSingleExponentDigit() {
        // Only the six layers are counted and the energy level is ignored. A zero local exponent
        // is reported as layer 0, index 0, digit 0.
        int nonZeroCount = localExponentDigitCount();
        if (nonZeroCount == 0) {
            return Optional.of(new ExponentDigit(0, 0, 0L));
        }
        if (nonZeroCount != 1) {
            return Optional.empty();
        }
        ensureDigestClean();
        // Unpacks layer and index from the digest bit fields. With exactly one non-zero digit, the
        // highest digit is that digit.
        int layer = (int) (digestHigh >>> 61);
        int index = (int) ((digestHigh >>> 45) & 0xFFFF);
        return Optional.of(new ExponentDigit(layer, index, getLayerValue(layer, index)));
    }

    // ==================== 层数组修改 ====================

    public void setM(int index, long value) {
        // Out-of-range indices are ignored without error, and negative digits throw. The old value
        // is read before the array grows, so the count changes only when a slot switches between
        // zero and non-zero.
        checkMutable();
        if (index < 0 || index >= DIGITS_SIZE) return;
        requireValidExponentDigit(value);
        long old = getM(index);
        // Writing the same value, including zero into an absent slot, returns before anything is
        // allocated or marked dirty.
        if (old == value) return;
        m = ensureLayerCapacity(0, index + 1);
        if (old == 0 && value != 0) mNonZeroCount++;
        if (old != 0 && value == 0) mNonZeroCount--;
        m[index] = value;
        // Dropping the array at a zero count frees it and keeps null meaning an all-zero layer.
        if (mNonZeroCount == 0) m = null;
        digestDirty = true;
    }

    public void setK(int index, long value) {
        checkMutable();
        if (index < 0 || index >= DIGITS_SIZE) return;
        requireValidExponentDigit(value);
        long old = getK(index);
        if (old == value) return;
        // Same rules as setM, applied to layer 1, where index i weighs 2^(63*(65536+i)).
        K = ensureLayerCapacity(1, index + 1);
        if (old == 0 && value != 0) kNonZeroCount++;
        if (old != 0 && value == 0) kNonZeroCount--;
        K[index] = value;
        if (kNonZeroCount == 0) K = null;
        digestDirty = true;
    }

    public void setDigits(int index, long value) {
        checkMutable();
        if (index < 0 || index >= DIGITS_SIZE) {
            return;
        }
        requireValidExponentDigit(value);
        long old = getDigits(index);
        if (old == value) {
            return;
        }
        digits = ensureLayerCapacity(2, index + 1);
        if (old == 0 && value != 0) {
            digitsNonZeroCount++;
        }
        if (old != 0 && value == 0) {
            digitsNonZeroCount--;
        }
        digits[index] = value;
        if (digitsNonZeroCount == 0) {
            digits = null;
        }
        digestDirty = true;
    }

    public void setMaxCounter(int index, long value) {
        checkMutable();
        if (index < 0 || index >= DIGITS_SIZE) return;
        requireValidExponentDigit(value);
        long old = getMaxCounter(index);
        if (old == value) return;
        maxCounter = ensureLayerCapacity(3, index + 1);
        if (old == 0 && value != 0) maxCounterNonZeroCount++;
        if (old != 0 && value == 0) maxCounterNonZeroCount--;
        maxCounter[index] = value;
        if (maxCounterNonZeroCount == 0) maxCounter = null;
        digestDirty = true;
    }

    public void setMaxPlus1(int index, long value) {
        checkMutable();
        if (index < 0 || index >= DIGITS_SIZE) return;
        requireValidExponentDigit(value);
        long old = getMaxPlus1(index);
        if (old == value) return;
        maxPlus1 = ensureLayerCapacity(4, index + 1);
        if (old == 0 && value != 0) maxPlus1NonZeroCount++;
        if (old != 0 && value == 0) maxPlus1NonZeroCount--;
        maxPlus1[index] = value;
        if (maxPlus1NonZeroCount == 0) maxPlus1 = null;
        digestDirty = true;
    }

    public void setMaxPlus2(int index, long value) {
        checkMutable();
        if (index < 0 || index >= DIGITS_SIZE) return;
        requireValidExponentDigit(value);
        long old = getMaxPlus2(index);
        if (old == value) return;
        maxPlus2 = ensureLayerCapacity(5, index + 1);
        if (old == 0 && value != 0) maxPlus2NonZeroCount++;
        if (old != 0 && value == 0) maxPlus2NonZeroCount--;
        maxPlus2[index] = value;
        if (maxPlus2NonZeroCount == 0) maxPlus2 = null;
        digestDirty = true;
    }

    /**
     * Digits are treated as non-negative 63-bit values throughout. Rejecting negatives here keeps
     * signed and unsigned comparisons of digits in agreement.
     */
    private static void requireValidExponentDigit(long value) {
        if (value < 0L) {
            throw new IllegalArgumentException("exponent digit must be in [0, Long.MAX_VALUE]");
        }
    }

    // ==================== 摘要 ====================

    public void ensureDigestClean() {
        // Rescans only when dirty; anything that reads digestHigh or digestLow calls this first.
        if (digestDirty) {
            scanAndUpdateDigest();
            digestDirty = false;
        }
    }

    /**
     * Writes the digest without scanning and clears the dirty flag. The caller must pass the real
     * highest non-zero digit, and index must be below 65536 or its bits spill into the layer
     * field. A wrong value persists until the next change marks the digest dirty.
     */
    public void updateDigestDirect(int layer, int index, long value) {
        digestDirty = false;
        digestHigh = ((long) (layer & 0x7) << 61) | ((long) index << 45);
        digestLow = value;
    }

    private void scanAndUpdateDigest() {
        // Searches from the top layer down, so the first non-zero digit found is the highest. An
        // all-zero exponent records layer 0, index 0, value 0.
        for (int layer = EXPONENT_LAYER_COUNT - 1; layer >= 0; layer--) {
            long[] values = getLayerOrNull(layer);
            int index = getHighestNonZero(values);
            if (index >= 0) {
                updateDigestDirect(layer, index, values[index]);
                return;
            }
        }
        updateDigestDirect(0, 0, 0L);
    }

    private int getHighestNonZero(long[] layer) {
        // Scans from the end because arrays can hold trailing zeros after decrements or explicit
        // zero writes. A null or all-zero array gives -1.
        if (layer == null) return -1;
        for (int i = layer.length - 1; i >= 0; i--) {
            if (layer[i] != 0L) return i;
        }
        return -1;
    }

    // ==================== 比较 ====================

    @Override
    public int compareTo(BigNumber other) {
        // Null sorts below any number. Differing signs decide at once, and two zeros are equal.
        if (other == null) return 1;

        int signThis = coefficient.signum();
        int signOther = other.coefficient.signum();
        if (signThis != signOther) return Integer.compare(signThis, signOther);
        if (signThis == 0) return 0;

        // A higher energy level means a larger exponent regardless of local digits. For negative
        // numbers a larger exponent means a smaller value, so the result is flipped.
        int levelCmp = energyLevel.compareTo(other.energyLevel);
        if (levelCmp != 0) {
            return signThis < 0 ? -levelCmp : levelCmp;
        }

        // The top digit's position and value decide most comparisons without scanning the arrays.
        ensureDigestClean();
        other.ensureDigestClean();
        int cmp = Long.compareUnsigned(this.digestHigh, other.digestHigh);
        if (cmp != 0) return signThis < 0 ? -cmp : cmp;
        cmp = Long.compareUnsigned(this.digestLow, other.digestLow);
        if (cmp != 0) return signThis < 0 ? -cmp : cmp;

        // All digits are compared only when the top digits tie, and the coefficients only after
        // that.
        int expResult = compareExponentLevel(other);
        if (expResult != 0) return signThis < 0 ? -expResult : expResult;

        // Coefficients are compared with their sign, so no flip is needed here.
        return coefficient.compareTo(other.coefficient);
    }

    public int compareExponentLevel(BigNumber other) {
        // A zero coefficient counts as the lowest exponent, below any non-zero number.
        if (coefficient.signum() == 0 && other.coefficient.signum() == 0) {
            return 0;
        }
        if (coefficient.signum() == 0) {
            return -1;
        }
        if (other.coefficient.signum() == 0) {
            return 1;
        }

        int levelCmp = energyLevel.compareTo(other.energyLevel);
        if (levelCmp != 0) {
            return levelCmp;
        }

        // Every position in a higher layer outweighs all of a lower layer, so layers are compared
        // from the top.
        for (int layer = EXPONENT_LAYER_COUNT - 1; layer >= 0; layer--) {
            int cmp = compareLayerLevel(getLayerOrNull(layer), other.getLayerOrNull(layer));
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    private int compareLayerLevel(long[] thisLayer, long[] otherLayer) {
        // If one top index is more than 60 positions higher, that layer wins at once. Otherwise
        // digits are compared from the shared top down, with missing entries read as zero.
        int thisHighest = getHighestNonZero(thisLayer);
        int otherHighest = getHighestNonZero(otherLayer);
        if (thisHighest > otherHighest + PRECISION_THRESHOLD) return 1;
        if (otherHighest > thisHighest + PRECISION_THRESHOLD) return -1;

        int highest = Math.max(thisHighest, otherHighest);
        for (int i = highest; i >= 0; i--) {
            long thisValue = getArrayValue(thisLayer, i);
            long otherValue = getArrayValue(otherLayer, i);
            int cmp = Long.compareUnsigned(thisValue, otherValue);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * This primitive is intentionally limited to one exponent {@code long} and one overflow level.
     * Arithmetic outside this range must stay on explicit {@link AbsoluteInteger}.
     */
    private Integer smallExponentDifference(BigNumber other) {
        // Returns this exponent minus the other's when the gap is at most 60, and null otherwise.
        // Levels one apart are measured across the boundary; levels two or more apart always give
        // null.
        AbsoluteInteger.Distance levelDistance = energyLevel.distanceFrom(other.energyLevel);
        if (levelDistance == AbsoluteInteger.Distance.THIS_AT_LEAST_TWO_HIGHER
                || levelDistance == AbsoluteInteger.Distance.OTHER_AT_LEAST_TWO_HIGHER) {
            return null;
        }
        if (levelDistance == AbsoluteInteger.Distance.THIS_ONE_HIGHER) {
            return adjacentLevelExponentDistance(this, other);
        }
        if (levelDistance == AbsoluteInteger.Distance.OTHER_ONE_HIGHER) {
            Integer distance = adjacentLevelExponentDistance(other, this);
            return distance == null ? null : -distance;
        }

        // Equal exponents give 0 without further work.
        int comparison = compareExponentLevel(other);
        if (comparison == 0) {
            return 0;
        }
        // Both exponents are held entirely by the lowest array digit.
        if (hasOnlyLowExponentDigit() && other.hasOnlyLowExponentDigit()) {
            // Both m[0] values are non-negative, so their difference cannot overflow; gaps above
            // 60 give null.
            long difference = getM(0) - other.getM(0);
            if (Math.abs(difference) > PRECISION_THRESHOLD) {
                return null;
            }
            return (int) difference;
        }
        ensureDigestClean();
        other.ensureDigestClean();
        // Shifting off the value bits leaves layer*65536 + index as a single position number.
        long thisPosition = digestHigh >>> 45;
        long otherPosition = other.digestHigh >>> 45;
        long positionDifference = thisPosition >= otherPosition
                ? thisPosition - otherPosition : otherPosition - thisPosition;
        // Only exponents whose highest digits are adjacent can still be within precision.
        if (positionDifference > 1) {
            return null;
        }
        // Subtracts the smaller exponent from the larger digit by digit in base 2^63, tracking a
        // borrow. The result fits the window only if every digit except position 0 is zero.
        BigNumber larger = comparison > 0 ? this : other;
        BigNumber smaller = comparison > 0 ? other : this;
        boolean borrow = false;
        long lowDigit = 0;
        int position = 0;
        for (int layer = 0; layer < EXPONENT_LAYER_COUNT; layer++) {
            long[] largerLayer = larger.getLayerOrNull(layer);
            long[] smallerLayer = smaller.getLayerOrNull(layer);
            int length = Math.max(arrayLength(largerLayer), arrayLength(smallerLayer));
            for (int i = 0; i < length; i++, position++) {
                long a = getArrayValue(largerLayer, i);
                long b = getArrayValue(smallerLayer, i);
                long digit;
                // Without a borrow, a < b wraps by adding 2^63: Long.MAX_VALUE - (b - a) + 1. With
                // a borrow, one more is taken, giving a - b - 1 or Long.MAX_VALUE - (b - a).
                if (!borrow) {
                    if (a >= b) {
                        digit = a - b;
                    } else {
                        digit = Long.MAX_VALUE - (b - a) + 1L;
                        borrow = true;
                    }
                } else {
                    if (a > b) {
                        digit = a - b - 1L;
                        borrow = false;
                    } else {
                        digit = Long.MAX_VALUE - (b - a);
                    }
                }
                // Position 0 holds the candidate difference; any other non-zero digit means a gap
                // of at least 2^63.
                if (position == 0) {
                    lowDigit = digit;
                } else if (digit != 0) {
                    return null;
                }
            }
            // A borrow still pending past a partly allocated layer turns its unallocated digits
            // into 2^63 - 1, so the gap is huge.
            if (borrow && length < DIGITS_SIZE) {
                return null;
            }
            // Skips the unallocated rest of the layer, so position is the flattened index at the
            // start of the next layer.
            position += DIGITS_SIZE - length;
        }
        // A leftover borrow or a low digit above 60 puts the gap outside the window.
        if (borrow || lowDigit > PRECISION_THRESHOLD) {
            return null;
        }
        int difference = (int) lowDigit;
        return comparison > 0 ? difference : -difference;
    }

    private static Integer adjacentLevelExponentDistance(BigNumber higherLevel, BigNumber lowerLevel) {
        // The total gap is the higher number's small local exponent plus how far the lower number
        // sits below the level boundary. A local exponent of 3 over a lower number that is 5 short
        // of the boundary gives 8.
        Integer higherLocalExponent = higherLevel.smallLocalDecimalExponent(PRECISION_THRESHOLD);
        if (higherLocalExponent == null) {
            return null;
        }
        Integer lowerBoundaryDistance = lowerLevel.distanceToNextEnergyLevel(PRECISION_THRESHOLD);
        if (lowerBoundaryDistance == null) {
            return null;
        }
        int distance = higherLocalExponent + lowerBoundaryDistance;
        return distance <= PRECISION_THRESHOLD ? distance : null;
    }

    private Integer distanceToNextEnergyLevel(int maximum) {
        // The lower number can reach the next level only if m[0] is within maximum of 2^63 - 1 and
        // every other digit in all six layers is 2^63 - 1. The distance is then 2^63 - m[0], so
        // m[0] = Long.MAX_VALUE - 4 gives 5.
        if (getM(0) < Long.MAX_VALUE - maximum + 1L) {
            return null;
        }
        for (int layer = 0; layer < EXPONENT_LAYER_COUNT; layer++) {
            long[] values = getLayerOrNull(layer);
            // A layer not allocated to its full 65536 entries has a zero digit somewhere, so the
            // boundary is too far away.
            if (values == null || values.length < DIGITS_SIZE) {
                return null;
            }
            int start = layer == 0 ? 1 : 0;
            for (int index = start; index < DIGITS_SIZE; index++) {
                if (values[index] != Long.MAX_VALUE) {
                    return null;
                }
            }
        }
        return (int) (Long.MAX_VALUE - getM(0) + 1L);
    }

    private boolean hasOnlyLowExponentDigit() {
        // True when the exponent is zero or held entirely in m[0]. An m count of one with m[0]
        // zero means the digit sits at a higher index.
        return kNonZeroCount == 0 && digitsNonZeroCount == 0 && maxCounterNonZeroCount == 0
                && maxPlus1NonZeroCount == 0 && maxPlus2NonZeroCount == 0
                && (mNonZeroCount == 0 || (mNonZeroCount == 1 && getM(0) != 0L));
    }

    public boolean isExponentZero() {
        // Includes the energy level. normalize stops its downward loop here, and decrementExponent
        // throws here, because the exponent is never negative.
        return mNonZeroCount == 0 && kNonZeroCount == 0
                && digitsNonZeroCount == 0 && maxCounterNonZeroCount == 0
                && maxPlus1NonZeroCount == 0 && maxPlus2NonZeroCount == 0
                && energyLevel.isZero();
    }

    // ==================== 运算（惰性计算） ====================

    public BigNumber add(BigNumber other) {
        // Adds in place and returns this. Adding null or zero does nothing, and adding to zero
        // copies the other operand.
        checkMutable();
        if (other == null || other.isZero()) return this;
        if (this.isZero()) {
            copyFrom(other);
            return this;
        }
        // Self-addition doubles the coefficient; normalize then moves any overflow past 10 into
        // the exponent.
        if (this == other) {
            coefficient = coefficient.multiply(BigDecimal.valueOf(2));
            normalize();
            return this;
        }

        ensureDigestClean();
        other.ensureDigestClean();
        // Null means the exponents are more than 60 decimal places apart. The smaller operand is
        // then below the coefficient's precision, and the operand with the larger exponent is kept
        // as the result.
        Integer diff = smallExponentDifference(other);
        if (diff == null) {
            if (compareExponentLevel(other) < 0) {
                copyFrom(other);
            }
            return this;
        }
        int absDiff = Math.abs(diff);
        // A negative difference means the other exponent is larger, so this coefficient is shifted
        // down and the other exponent adopted. 5 x 10^2 plus 3 x 10^4 gives diff -2 and 0.05 + 3 =
        // 3.05, so the result is 3.05 x 10^4.
        if (diff < 0) {
            BigDecimal alignedCoeff = coefficient.scaleByPowerOfTen(-absDiff);
            coefficient = alignedCoeff.add(other.coefficient);
            copyExponentFrom(other);
        } else {
            // The other coefficient shifts down by the gap. scaleByPowerOfTen is exact, so no
            // digits are lost before normalize.
            BigDecimal alignedCoeff = other.coefficient.scaleByPowerOfTen(-absDiff);
            coefficient = coefficient.add(alignedCoeff);
        }
        normalize();
        return this;
    }

    /**
     * A result that would be zero or below clears this number, so subtracting at least the whole
     * amount leaves zero.
     */
    public BigNumber subtract(BigNumber other) {
        checkMutable();
        if (other == null || other.isZero()) return this;
        if (this.isZero() || compareTo(other) <= 0) {
            clear();
            return this;
        }
        if (this == other) {
            clear();
            return this;
        }

        ensureDigestClean();
        other.ensureDigestClean();
        // When the exponents are too far apart, the subtrahend is below precision and this number
        // stays unchanged.
        Integer diff = smallExponentDifference(other);
        if (diff == null) {
            if (compareExponentLevel(other) < 0) {
                clear();
            }
            return this;
        }
        int absDiff = Math.abs(diff);
        if (diff < 0) {
            BigDecimal alignedCoeff = coefficient.scaleByPowerOfTen(-absDiff);
            coefficient = alignedCoeff.subtract(other.coefficient);
            copyExponentFrom(other);
        } else {
            // 3 x 10^4 minus 5 x 10^2 gives diff 2 and 3 - 0.05 = 2.95, so the result is 2.95 x
            // 10^4.
            BigDecimal alignedCoeff = other.coefficient.scaleByPowerOfTen(-absDiff);
            coefficient = coefficient.subtract(alignedCoeff);
        }
        normalize();
        return this;
    }

    /**
     * Brings the coefficient into [1, 10) by moving powers of ten into or out of the exponent one
     * step at a time. A coefficient of 20 with exponent 3 becomes 2 with exponent 4. A zero
     * coefficient clears all exponent state.
     */
    public void normalize() {
        checkMutable();
        if (coefficient.signum() == 0) {
            clear();
            return;
        }
        int sign = coefficient.signum();
        BigDecimal abs = coefficient.abs();

        while (abs.compareTo(BigDecimal.TEN) >= 0) {
            abs = abs.scaleByPowerOfTen(-1);
            incrementExponent();
        }
        // Stops once the exponent reaches zero, which is how values below one keep a coefficient
        // under one.
        while (abs.compareTo(BigDecimal.ONE) < 0 && !isExponentZero()) {
            abs = abs.multiply(BigDecimal.TEN);
            decrementExponent();
        }
        coefficient = abs.multiply(BigDecimal.valueOf(sign));
        digestDirty = true;
    }

    // ==================== 指数操作（迭代实现） ====================

    public void incrementExponent() {
        // Adds one to the decimal exponent by incrementing layer 0. The carry moves to the next
        // layer only when all 65536 digits of a layer wrap to zero, and past layer 5 the energy
        // level grows. Zero numbers are left unchanged.
        checkMutable();
        if (coefficient.signum() == 0) return;

        for (int layer = 0; layer < EXPONENT_LAYER_COUNT; layer++) {
            if (!incrementLayer(layer)) {
                digestDirty = true;
                return;
            }
        }
        energyLevel.increment();
        digestDirty = true;
    }

    /**
     * Adds a non-negative amount to m[0] and carries one into position 1 on overflow. m[0] =
     * Long.MAX_VALUE - 2 plus 5 leaves m[0] = 5 - 2 - 1 = 2 with a carry, because the sum is 2^63
     * + 2.
     */
    public void addExponent(long amount) {
        checkMutable();
        if (amount < 0L) {
            throw new IllegalArgumentException("amount must be non-negative");
        }
        if (amount == 0L || coefficient.signum() == 0) {
            return;
        }
        long current = getM(0);
        long available = Long.MAX_VALUE - current;
        if (amount <= available) {
            setM(0, current + amount);
            return;
        }
        setM(0, amount - available - 1L);
        incrementExponentDigit(1);
    }

    public void addExponent(String decimalAmount) {
        addExponentDecimalAtPosition(decimalAmount, 0);
    }

    /**
     * Adds the amount digit by digit at matching positions, each digit with its own carry ripple.
     * Any digits at or beyond the six layers' capacity are shifted down and added to the energy
     * level.
     */
    public void addExponent(AbsoluteInteger amount) {
        checkMutable();
        if (amount == null || amount.isZero() || coefficient.signum() == 0) {
            return;
        }
        int localCapacity = EXPONENT_LAYER_COUNT * DIGITS_SIZE;
        // Caps the local loop at the last position of the top layer; higher digits are handled
        // below.
        int localHighest = Math.min(amount.highestDigitPosition(), localCapacity - 1);
        for (int position = 0; position <= localHighest; position++) {
            long digit = amount.digitAt(position);
            if (digit != 0L) {
                addExponentDigitAtPosition(position, digit);
            }
        }
        if (amount.highestDigitPosition() >= localCapacity) {
            AbsoluteInteger nextLevel = energyLevel.copy();
            nextLevel.add(amount.shiftedDigits(localCapacity));
            energyLevel = nextLevel;
            digestDirty = true;
        }
    }

    /**
     * Parses a decimal string into base-2^63 digits, lowest first, and adds them from
     * startPosition. Only ASCII digits are accepted, and all-zero input or a zero value changes
     * nothing.
     */
    private void addExponentDecimalAtPosition(String decimalAmount, int startPosition) {
        checkMutable();
        if (decimalAmount == null) {
            throw new IllegalArgumentException("exponent is required");
        }
        String value = decimalAmount.trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("exponent is required");
        }
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                throw new IllegalArgumentException("exponent must be a non-negative decimal integer");
            }
        }
        int firstNonZero = 0;
        while (firstNonZero < value.length() && value.charAt(firstNonZero) == '0') {
            firstNonZero++;
        }
        if (firstNonZero == value.length() || coefficient.signum() == 0) {
            return;
        }
        value = value.substring(firstNonZero);
        // Upper bound on the number of base-2^63 digits the number may need: the local positions
        // left above startPosition plus the energy level's digit capacity.
        int maximumDigits = EXPONENT_LAYER_COUNT * DIGITS_SIZE - startPosition
                + AbsoluteInteger.DIGIT_CAPACITY;
        // Each base-2^63 digit holds at least 18 decimal digits, so a 40-character number starts
        // with 40 / 18 + 2 = 4 slots. More are added in steps of 16 if needed.
        int capacity = value.length() / 18 + 2;
        if (capacity > maximumDigits) {
            throw new IllegalArgumentException("exponent exceeds BigNumber array capacity");
        }
        // Converts the decimal string into base 2^63 digits, lowest digit first.
        long[] parsed = new long[capacity];
        int used = 1;
        // For every decimal character: multiply by 10 and add it, carrying in base 2^63.
        for (int character = 0; character < value.length(); character++) {
            long carry = value.charAt(character) - '0';
            for (int position = 0; position < used; position++) {
                long current = parsed[position];
                // current * 10 can exceed 64 bits, so the low and high halves are computed
                // separately. An unsigned wrap when the carry is added bumps the high half.
                long productLow = current * 10L;
                long productHigh = Math.multiplyHigh(current, 10L);
                long lowWithCarry = productLow + carry;
                if (Long.compareUnsigned(lowWithCarry, productLow) < 0) {
                    productHigh++;
                }
                // The low 63 bits stay in this digit. The rest of the 128-bit value, the high half
                // times two plus bit 63 of the low half, becomes the carry to the next digit.
                parsed[position] = lowWithCarry & Long.MAX_VALUE;
                carry = productHigh * 2 + (lowWithCarry >>> 63);
            }
            if (carry != 0) {
                // A new top digit is needed here, and the digit bound rejects numbers that could
                // not fit even with the energy level.
                if (used >= maximumDigits) {
                    throw new IllegalArgumentException("exponent exceeds BigNumber array capacity");
                }
                if (used == parsed.length) {
                    parsed = Arrays.copyOf(parsed, Math.min(maximumDigits, used + 16));
                }
                parsed[used++] = carry;
            }
        }
        addExponentDigits(parsed, used, startPosition);
    }

    /**
     * Adds a base-2^63 digit array to the exponent from startPosition with one running carry. Once
     * the position passes the six layers, the remaining digits and the pending carry go to the
     * energy level in one call.
     */
    private void addExponentDigits(long[] amount, int length, int startPosition) {
        long carry = 0L;
        int position = startPosition;
        int maximumDigits = EXPONENT_LAYER_COUNT * DIGITS_SIZE;
        for (int amountIndex = 0; amountIndex < length || carry != 0L; amountIndex++) {
            if (position >= maximumDigits) {
                AbsoluteInteger nextLevel = energyLevel.copy();
                nextLevel.addDigits(amount, amountIndex, length - amountIndex, carry);
                energyLevel = nextLevel;
                digestDirty = true;
                return;
            }
            int layerIndex = position / DIGITS_SIZE;
            int digitIndex = position % DIGITS_SIZE;
            long current = getLayerValue(layerIndex, digitIndex);
            long incoming = amountIndex < length ? amount[amountIndex] : 0L;
            long available = Long.MAX_VALUE - current;
            long next;
            // The digit sum can exceed Long.MAX_VALUE, so it is split using available = 2^63 - 1 -
            // current. Without a carry-in, an incoming value above available leaves incoming -
            // available - 1 and carries one. With a carry-in the threshold drops by one, so
            // current MAX-1 plus incoming 1 gives digit 0 and a carry.
            if (carry == 0L) {
                if (incoming <= available) {
                    next = current + incoming;
                    carry = 0L;
                } else {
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
            setLayerValue(layerIndex, digitIndex, next);
            position++;
        }
    }

    /**
     * Adds one digit at a flat position and ripples the carry upward; after the first overflow,
     * only the carry of one remains to add. m[0] = Long.MAX_VALUE plus 3 leaves m[0] = 2 and adds
     * one at position 1.
     */
    private void addExponentDigitAtPosition(int position, long amount) {
        int maximumDigits = EXPONENT_LAYER_COUNT * DIGITS_SIZE;
        while (position < maximumDigits) {
            long current = getLayerValue(position / DIGITS_SIZE, position % DIGITS_SIZE);
            long available = Long.MAX_VALUE - current;
            if (amount <= available) {
                setLayerValue(position / DIGITS_SIZE, position % DIGITS_SIZE, current + amount);
                return;
            }
            setLayerValue(position / DIGITS_SIZE, position % DIGITS_SIZE, amount - available - 1L);
            amount = 1L;
            position++;
        }
        // A carry out of the last local position is one energy-level unit.
        energyLevel.increment();
        digestDirty = true;
    }

    /**
     * Adds one at a position, turning each full digit to zero until a digit can take the
     * increment. addExponent uses it for the carry out of m[0].
     */
    private void incrementExponentDigit(int position) {
        int maximumDigits = EXPONENT_LAYER_COUNT * DIGITS_SIZE;
        while (position < maximumDigits) {
            int layerIndex = position / DIGITS_SIZE;
            int digitIndex = position % DIGITS_SIZE;
            long value = getLayerValue(layerIndex, digitIndex);
            if (value != Long.MAX_VALUE) {
                setLayerValue(layerIndex, digitIndex, value + 1L);
                return;
            }
            setLayerValue(layerIndex, digitIndex, 0L);
            position++;
        }
        energyLevel.increment();
        digestDirty = true;
    }

    /**
     * Routes through the public setters so non-zero counts, lazy allocation and the dirty flag
     * stay consistent.
     */
    private void setLayerValue(int layer, int index, long value) {
        switch (layer) {
            case 0 -> setM(index, value);
            case 1 -> setK(index, value);
            case 2 -> setDigits(index, value);
            case 3 -> setMaxCounter(index, value);
            case 4 -> setMaxPlus1(index, value);
            case 5 -> setMaxPlus2(index, value);
            default -> throw new IllegalArgumentException("layer must be in [0, " + (EXPONENT_LAYER_COUNT - 1) + "]");
        }
    }

    /**
     * Subtracts one from the decimal exponent. Zero numbers and a zero exponent throw, so callers
     * guard with isExponentZero, as normalize does.
     */
    public void decrementExponent() {
        checkMutable();
        if (coefficient.signum() == 0) {
            throw new IllegalStateException("Cannot decrement exponent of ZERO");
        }
        if (isExponentZero()) {
            throw new IllegalStateException("Exponent is already 0");
        }

        digestDirty = true;

        // Borrows from the lowest non-zero digit of the first layer that has one, then fills every
        // layer below it with 2^63 - 1 digits. With m[0] = 0 and m[1] = 2, m[1] becomes 1 and m[0]
        // becomes 2^63 - 1, which is 2 x 2^63 - 1.
        for (int layer = 0; layer < EXPONENT_LAYER_COUNT; layer++) {
            if (decrementLayer(layer)) {
                for (int lowerLayer = 0; lowerLayer < layer; lowerLayer++) {
                    fillLayer(lowerLayer);
                }
                return;
            }
        }
        // With all six layers zero, the borrow comes from the energy level and every layer is left
        // full, which allocates all 6 x 65536 digits.
        if (!energyLevel.isZero()) {
            energyLevel.decrement();
            for (int layer = 0; layer < EXPONENT_LAYER_COUNT; layer++) {
                fillLayer(layer);
            }
        }
    }

    // ==================== 迭代辅助方法 ====================

    // 层内加一; 整层进位溢出时返回 true 并释放该层数组
    private boolean incrementLayer(int layerIndex) {
        // Ripples the increment up from index 0. Each 2^63 - 1 becomes 0 and lowers the count, and
        // the array grows as the carry walks past its length. Returns true only when all 65536
        // digits wrapped, after releasing the now-empty layer.
        long[] layer = getOrCreateLayer(layerIndex);
        int count = getLayerNonZeroCount(layerIndex);
        int idx = 0;

        while (idx < DIGITS_SIZE) {
            if (idx >= layer.length) {
                layer = ensureLayerCapacity(layerIndex, idx + 1);
            }
            long oldVal = layer[idx];
            if (oldVal == Long.MAX_VALUE) {
                layer[idx] = 0L;
                count--;
                idx++;
            } else {
                if (oldVal == 0L) count++;
                layer[idx] = oldVal + 1L;
                setLayerNonZeroCount(layerIndex, count);
                return false;
            }
        }
        setLayerNonZeroCount(layerIndex, 0);
        releaseLazyLayerIfEmpty(layerIndex);
        return true;
    }

    private boolean decrementLayer(int layerIndex) {
        // Takes one from the lowest non-zero digit and sets every lower digit to 2^63 - 1, raising
        // the count for each zero turned non-zero. An empty layer returns false so the caller
        // borrows from a higher layer.
        long[] layer = getLayerOrNull(layerIndex);
        if (layer == null) return false;
        int lowest = findLowestNonZero(layer);
        if (lowest < 0) return false;
        int count = getLayerNonZeroCount(layerIndex);
        if (layer[lowest] == 1L) count--;
        layer[lowest] -= 1L;
        for (int i = 0; i < lowest; i++) {
            if (layer[i] == 0L) count++;
            layer[i] = Long.MAX_VALUE;
        }
        setLayerNonZeroCount(layerIndex, count);
        releaseLazyLayerIfEmpty(layerIndex);
        return true;
    }

    private int findLowestNonZero(long[] layer) {
        for (int i = 0; i < layer.length; i++) {
            if (layer[i] != 0L) return i;
        }
        return -1;
    }

    private void fillLayer(int layerIndex) {
        // Allocates the full 65536 longs (512 KiB) and marks every slot non-zero.
        long[] layer = ensureLayerCapacity(layerIndex, DIGITS_SIZE);
        Arrays.fill(layer, Long.MAX_VALUE);
        setLayerNonZeroCount(layerIndex, DIGITS_SIZE);
    }

    // ==================== 拷贝 ====================

    public BigNumber deepCopy() {
        // The copy is always mutable, even when this number is immutable. The layer arrays are
        // cloned, so later digit changes on either side do not affect the other.
        BigNumber copy = new BigNumber(coefficient, false);
        copy.m = copyLazyLayer(m);
        copy.K = copyLazyLayer(K);
        copy.digits = copyLazyLayer(digits);
        copy.maxCounter = copyLazyLayer(maxCounter);
        copy.maxPlus1 = copyLazyLayer(maxPlus1);
        copy.maxPlus2 = copyLazyLayer(maxPlus2);
        copy.mNonZeroCount = mNonZeroCount;
        copy.kNonZeroCount = kNonZeroCount;
        copy.digitsNonZeroCount = digitsNonZeroCount;
        copy.maxCounterNonZeroCount = maxCounterNonZeroCount;
        copy.maxPlus1NonZeroCount = maxPlus1NonZeroCount;
        copy.maxPlus2NonZeroCount = maxPlus2NonZeroCount;
        copy.energyLevel = energyLevel.copy();
        copy.digestHigh = digestHigh;
        copy.digestLow = digestLow;
        copy.digestDirty = digestDirty;
        return copy;
    }

    /**
     * Replaces all state with the source's, cloning the layer arrays and keeping the source's
     * digest and dirty flag as they are.
     */
    private void copyFrom(BigNumber source) {
        checkMutable();
        this.coefficient = source.coefficient;
        this.m = copyLazyLayer(source.m);
        this.K = copyLazyLayer(source.K);
        this.digits = copyLazyLayer(source.digits);
        this.maxCounter = copyLazyLayer(source.maxCounter);
        this.maxPlus1 = copyLazyLayer(source.maxPlus1);
        this.maxPlus2 = copyLazyLayer(source.maxPlus2);
        this.mNonZeroCount = source.mNonZeroCount;
        this.kNonZeroCount = source.kNonZeroCount;
        this.digitsNonZeroCount = source.digitsNonZeroCount;
        this.maxCounterNonZeroCount = source.maxCounterNonZeroCount;
        this.maxPlus1NonZeroCount = source.maxPlus1NonZeroCount;
        this.maxPlus2NonZeroCount = source.maxPlus2NonZeroCount;
        this.energyLevel = source.energyLevel.copy();
        this.digestHigh = source.digestHigh;
        this.digestLow = source.digestLow;
        this.digestDirty = source.digestDirty;
    }

    /**
     * Takes only the exponent side, digest included, and keeps this coefficient. add and subtract
     * call it after rescaling their own coefficient to the other's exponent.
     */
    private void copyExponentFrom(BigNumber source) {
        this.m = copyLazyLayer(source.m);
        this.K = copyLazyLayer(source.K);
        this.digits = copyLazyLayer(source.digits);
        this.maxCounter = copyLazyLayer(source.maxCounter);
        this.maxPlus1 = copyLazyLayer(source.maxPlus1);
        this.maxPlus2 = copyLazyLayer(source.maxPlus2);
        this.mNonZeroCount = source.mNonZeroCount;
        this.kNonZeroCount = source.kNonZeroCount;
        this.digitsNonZeroCount = source.digitsNonZeroCount;
        this.maxCounterNonZeroCount = source.maxCounterNonZeroCount;
        this.maxPlus1NonZeroCount = source.maxPlus1NonZeroCount;
        this.maxPlus2NonZeroCount = source.maxPlus2NonZeroCount;
        this.energyLevel = source.energyLevel.copy();
        this.digestHigh = source.digestHigh;
        this.digestLow = source.digestLow;
        this.digestDirty = source.digestDirty;
    }

    private static long[] copyLazyLayer(long[] source) {
        // Keeps null as null and copies an array at its current length, trailing zeros included.
        return source == null ? null : Arrays.copyOf(source, source.length);
    }

    // ==================== 展开/转换 ====================

    public BigInteger toBigIntegerSaturated() {
        // Same as getEnergy: the exact value when it fits a long, otherwise Long.MAX_VALUE.
        return getEnergy();
    }

    public double toDoubleSaturated() {
        // Magnitudes above Double.MAX_VALUE saturate to an infinity. Otherwise the value is
        // rebuilt from an exponent held in m[0].
        if (isZero()) return 0.0;
        if (compareTo(DOUBLE_MAX) > 0) return Double.POSITIVE_INFINITY;
        if (compareTo(NEGATIVE_DOUBLE_MAX) < 0) return Double.NEGATIVE_INFINITY;

        // Only exponents of up to 400 held in m[0] are expanded; anything else is treated as
        // outside double range.
        Integer exponent = smallDecimalExponent(400);
        if (exponent == null) return signum() < 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;

        return coefficient.scaleByPowerOfTen(exponent).doubleValue();
    }

    public BigInteger toBigIntegerExponent() {
        // Expands the decimal exponent exactly. Throws ArithmeticException when an energy level is
        // present or the exponent would need more than 4096 bits.
        if (!energyLevel.isZero()) {
            throw new ArithmeticException("Energy level is too large to expand exactly: "
                    + energyLevel.toCalculationString());
        }
        int highestBit = highestExponentBit();
        if (highestBit > MAX_EXACT_EXPONENT_BITS) {
            throw new ArithmeticException("Exponent is too large to expand exactly: " + exponentSummary());
        }
        return toLocalBigIntegerExponent();
    }

    private BigInteger toLocalBigIntegerExponent() {
        // Sums digit << (63 x position) over every stored digit of all layers and ignores the
        // energy level, so layer 0 index 2 digit 7 adds 7 x 2^126.
        BigInteger result = BigInteger.ZERO;
        for (int layer = 0; layer < EXPONENT_LAYER_COUNT; layer++) {
            long[] values = getLayerOrNull(layer);
            if (values == null) {
                continue;
            }
            int offset = layer * DIGITS_SIZE;
            for (int i = 0; i < values.length; i++) {
                if (values[i] != 0L) {
                    result = result.add(BigInteger.valueOf(values[i]).shiftLeft((i + offset) * BIT_COUNT));
                }
            }
        }
        return result;
    }

    private int highestExponentBit() {
        // Gives an upper bound on the exponent's bit length. Any energy level or any digit above
        // layer 0 reports Integer.MAX_VALUE; otherwise the result is the top m index plus one,
        // times 63.
        if (!energyLevel.isZero()) {
            return Integer.MAX_VALUE;
        }
        if (getHighestNonZero(maxPlus2) >= 0) {
            return Integer.MAX_VALUE;
        }
        if (getHighestNonZero(maxPlus1) >= 0) {
            return Integer.MAX_VALUE;
        }
        if (getHighestNonZero(maxCounter) >= 0) {
            return Integer.MAX_VALUE;
        }
        if (getHighestNonZero(digits) >= 0) {
            return Integer.MAX_VALUE;
        }
        if (getHighestNonZero(K) >= 0) {
            return Integer.MAX_VALUE;
        }
        int highest = getHighestNonZero(m);
        if (highest < 0) {
            return 0;
        }
        long bit = (long) highest * BIT_COUNT + BIT_COUNT;
        return bit > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) bit;
    }

    public static BigNumber fromBigDecimal(BigDecimal value) {
        if (value == null || value.signum() == 0) return new BigNumber(0L);
        return new BigNumber(value, false);
    }

    private void setCoefficient(BigDecimal value) {
        checkMutable();
        coefficient = value.stripTrailingZeros();
        if (coefficient.scale() <= 0) {
            coefficient = coefficient.setScale(0);
        }
        normalize();
    }

    public static boolean isWithinPrecision(BigNumber a, BigNumber b) {
        // True when both numbers are zero or their exponents lie within 60 decimal places, which
        // is the case where add and subtract keep both operands.
        if (a == null || b == null) return false;
        if (a.isZero() && b.isZero()) return true;
        return a.smallExponentDifference(b) != null;
    }

    // ==================== 显示 ====================

    @Override
    public String toString() {
        return toScientificString();
    }

    public String toScientificString() {
        // Formats as mantissa, 'E', decimal exponent and ' FE', so 12345 gives "1.2345E4 FE". 0.5,
        // whose exponent is zero, gives "5E-1 FE". Exponents too large to expand appear as a
        // bracketed summary.
        ensureDigestClean();
        if (coefficient.signum() == 0) return "0 FE";

        String expStr = decimalExponentFromLayers();
        BigDecimal coeff = coefficient.stripTrailingZeros();
        if (coeff.scale() < 0) coeff = coeff.setScale(0);

        BigDecimal abs = coeff.abs();
        int sign = coeff.signum();

        // These loops handle coefficients outside [1, 10), which after normalize only occur with a
        // zero exponent; the exponent text is shifted to match.
        while (abs.compareTo(BigDecimal.TEN) >= 0) {
            abs = abs.scaleByPowerOfTen(-1);
            expStr = adjustExponentString(expStr, 1);
        }
        while (abs.compareTo(BigDecimal.ONE) < 0) {
            abs = abs.multiply(BigDecimal.TEN);
            expStr = adjustExponentString(expStr, -1);
        }

        if (sign < 0) abs = abs.negate();
        String mantissa = abs.stripTrailingZeros().toPlainString();
        return mantissa + "E" + expStr + " FE";
    }

    private static String adjustExponentString(String exponent, int delta) {
        // Numeric exponents are adjusted as BigIntegers. A bracketed summary gets the change
        // appended as text, so "[layer=1,index=0,digit=5]" with -1 becomes
        // "[layer=1,index=0,digit=5]-1".
        if (delta == 0) {
            return exponent;
        }
        if (exponent.startsWith("[")) {
            return exponent + (delta > 0 ? "+" : "") + delta;
        }
        return new BigInteger(exponent).add(BigInteger.valueOf(delta)).toString();
    }

    private String decimalExponentFromLayers() {
        // Gives exact decimal text while the exponent fits 4096 bits, and otherwise a summary of
        // the highest digit plus any energy level.
        ensureDigestClean();
        if (isExponentZero()) {
            return "0";
        }
        if (highestExponentBit() <= MAX_EXACT_EXPONENT_BITS) {
            return toBigIntegerExponent().toString();
        }
        return exponentSummary();
    }

    private String exponentSummary() {
        if (!energyLevel.isZero()) {
            return "[energyLevel=" + energyLevel.toCalculationString()
                    + ",local=" + localExponentSummary() + "]";
        }
        return localExponentSummary();
    }

    private String localExponentSummary() {
        // Names only the highest non-zero digit; lower digits are not shown.
        for (int layer = EXPONENT_LAYER_COUNT - 1; layer >= 0; layer--) {
            long[] values = getLayerOrNull(layer);
            int index = getHighestNonZero(values);
            if (index >= 0) {
                return "[layer=" + layer + ",index=" + index + ",digit=" + Long.toUnsignedString(values[index]) + "]";
            }
        }
        return "0";
    }

    public String toExponentCalculationString() {
        // Writes the exponent as a sum of digit x 2^binaryPower terms, highest first. At most four
        // terms are shown, with the energy level counting as one, followed by a count of the
        // digits left out.
        ensureDigestClean();
        if (isExponentZero()) {
            return "0";
        }
        if (!usesExtendedExponentDigits() && highestExponentBit() <= MAX_EXACT_EXPONENT_BITS) {
            return toBigIntegerExponent().toString();
        }
        Optional<ExponentDigit> singleDigit = getSingleExponentDigit();
        // A lone digit prints as one term: layer 1, index 0, digit 5 sits at position 65536 and
        // prints as "5 x 2^4128768".
        if (energyLevel.isZero() && localExponentDigitCount() > 0 && singleDigit.isPresent()) {
            ExponentDigit digit = singleDigit.get();
            StringBuilder expression = new StringBuilder();
            long position = digit.layer() * (long) DIGITS_SIZE + digit.index();
            appendExponentTerm(expression, Long.toString(digit.digit()), position * BIT_COUNT);
            return expression.toString();
        }
        int localTerms = localExponentDigitCount();
        StringBuilder expression = new StringBuilder();
        int remainingTerms = localTerms;
        int displayedTerms = 0;
        if (!energyLevel.isZero()) {
            appendExponentTerm(expression, "(" + energyLevel.toCalculationString() + ")",
                    ENERGY_LEVEL_EXPONENT_POWER);
            displayedTerms++;
        }
        for (int layer = EXPONENT_LAYER_COUNT - 1; layer >= 0 && displayedTerms < 4; layer--) {
            long[] values = getLayerOrNull(layer);
            if (values == null) {
                continue;
            }
            for (int index = values.length - 1; index >= 0 && displayedTerms < 4; index--) {
                long value = values[index];
                if (value != 0L) {
                    long position = layer * (long) DIGITS_SIZE + index;
                    appendExponentTerm(expression, Long.toString(value), position * BIT_COUNT);
                    displayedTerms++;
                    remainingTerms--;
                }
            }
        }
        // Six local digits with a non-zero level show the level and three digits, followed by " +
        // ... (3 lower array digits)".
        if (remainingTerms > 0) {
            expression.append(" + ... (").append(remainingTerms).append(" lower array digits)");
        }
        return expression.toString();
    }

    private int localExponentDigitCount() {
        // Total number of non-zero digits across the six layers, not counting the energy level.
        return mNonZeroCount + kNonZeroCount + digitsNonZeroCount + maxCounterNonZeroCount
                + maxPlus1NonZeroCount + maxPlus2NonZeroCount;
    }

    private static void appendExponentTerm(StringBuilder expression, String multiplier, long binaryPower) {
        // Joins terms with ' + '. Power 0 prints just the multiplier, multiplier 1 prints just
        // '2^p', and any other prints 'd x 2^p', so digit 7 at position 2 becomes "7 x 2^126".
        if (!expression.isEmpty()) {
            expression.append(" + ");
        }
        if (binaryPower == 0L) {
            expression.append(multiplier);
        } else if ("1".equals(multiplier)) {
            expression.append("2^").append(binaryPower);
        } else {
            expression.append(multiplier).append(" x 2^").append(binaryPower);
        }
    }

    public String toCalculationString() {
        // Simple exponents fall back to the scientific form; any other exponent is printed as
        // 'coefficient x 10^(terms) FE'.
        if (coefficient.signum() == 0) {
            return "0 FE";
        }
        if (energyLevel.isZero() && !usesExtendedExponentDigits()) {
            return toScientificString();
        }
        BigDecimal displayedCoefficient = coefficient.stripTrailingZeros();
        if (displayedCoefficient.scale() < 0) {
            displayedCoefficient = displayedCoefficient.setScale(0);
        }
        return displayedCoefficient.toPlainString()
                + " x 10^(" + toExponentCalculationString() + ") FE";
    }

    private boolean usesExtendedExponentDigits() {
        // True for any exponent other than zero or a value held in m[0] alone. An m count of one
        // with m[0] zero means the digit is at a higher index.
        return !energyLevel.isZero() || kNonZeroCount != 0 || digitsNonZeroCount != 0
                || maxCounterNonZeroCount != 0 || maxPlus1NonZeroCount != 0
                || maxPlus2NonZeroCount != 0 || mNonZeroCount > 1
                || (mNonZeroCount == 1 && getM(0) == 0L);
    }

    // ==================== 层访问辅助 ====================

    private long[] getLayerOrNull(int layer) {
        // Maps layer numbers 0-5 to their arrays, which may be null; any other number throws.
        return switch (layer) {
            case 0 -> m;
            case 1 -> K;
            case 2 -> digits;
            case 3 -> maxCounter;
            case 4 -> maxPlus1;
            case 5 -> maxPlus2;
            default -> throw new IllegalArgumentException("layer must be in [0, " + (EXPONENT_LAYER_COUNT - 1) + "]");
        };
    }

    private long[] getOrCreateLayer(int layer) {
        long[] values = getLayerOrNull(layer);
        return values != null ? values : ensureLayerCapacity(layer, 1);
    }

    private long[] ensureLayerCapacity(int layer, int required) {
        // Grows by doubling until required fits, capped at 65536, so a length-3 array asked for 5
        // grows to max(5, 6) = 6. A null layer asked for 1 gets a single slot.
        if (required < 0 || required > DIGITS_SIZE) {
            throw new IllegalArgumentException("exponent layer capacity must be in [0, " + DIGITS_SIZE + "]");
        }
        long[] current = getLayerOrNull(layer);
        if (required == 0 || current != null && current.length >= required) {
            return current;
        }
        int capacity = current == null ? 1 : current.length;
        while (capacity < required && capacity < DIGITS_SIZE) {
            capacity = Math.min(DIGITS_SIZE, Math.max(required, capacity << 1));
        }
        long[] expanded = current == null
                ? new long[capacity]
                : Arrays.copyOf(current, capacity);
        switch (layer) {
            case 0 -> m = expanded;
            case 1 -> K = expanded;
            case 2 -> digits = expanded;
            case 3 -> maxCounter = expanded;
            case 4 -> maxPlus1 = expanded;
            case 5 -> maxPlus2 = expanded;
            default -> throw new IllegalArgumentException("invalid exponent layer");
        }
        return expanded;
    }

    private long getLayerValue(int layer, int index) {
        return getArrayValue(getLayerOrNull(layer), index);
    }

    private static int arrayLength(long[] values) {
        return values == null ? 0 : values.length;
    }

    private static long getArrayValue(long[] values, int index) {
        return values == null || index < 0 || index >= values.length ? 0L : values[index];
    }

    private int getLayerNonZeroCount(int layer) {
        return switch (layer) {
            case 0 -> mNonZeroCount;
            case 1 -> kNonZeroCount;
            case 2 -> digitsNonZeroCount;
            case 3 -> maxCounterNonZeroCount;
            case 4 -> maxPlus1NonZeroCount;
            case 5 -> maxPlus2NonZeroCount;
            default -> throw new IllegalArgumentException("invalid exponent layer");
        };
    }

    private void setLayerNonZeroCount(int layer, int count) {
        switch (layer) {
            case 0 -> mNonZeroCount = count;
            case 1 -> kNonZeroCount = count;
            case 2 -> digitsNonZeroCount = count;
            case 3 -> maxCounterNonZeroCount = count;
            case 4 -> maxPlus1NonZeroCount = count;
            case 5 -> maxPlus2NonZeroCount = count;
            default -> throw new IllegalArgumentException("invalid exponent layer");
        }
    }

    private void releaseLazyLayerIfEmpty(int layer) {
        // Nulls a layer whose count is zero, so null keeps meaning an all-zero layer.
        if (getLayerNonZeroCount(layer) != 0) {
            return;
        }
        switch (layer) {
            case 0 -> m = null;
            case 1 -> K = null;
            case 2 -> digits = null;
            case 3 -> maxCounter = null;
            case 4 -> maxPlus1 = null;
            case 5 -> maxPlus2 = null;
            default -> throw new IllegalArgumentException("invalid exponent layer");
        }
    }

    private void clearExponentLayers() {
        // Drops every layer and count, leaving the coefficient, energy level and digest to the
        // caller.
        m = null;
        K = null;
        digits = null;
        maxCounter = null;
        maxPlus1 = null;
        maxPlus2 = null;
        maxCounterNonZeroCount = digitsNonZeroCount = 0;
        kNonZeroCount = mNonZeroCount = 0;
        maxPlus2NonZeroCount = maxPlus1NonZeroCount = 0;
    }

    // ==================== 数值工具类支撑方法 ====================

    public BigNumber extract(BigNumber amount) {
        // Takes min(this, amount) out of this number and returns it as a new mutable number. 100
        // extracting 30 returns 30 and leaves 70; extracting 300 returns 100 and leaves zero.
        // Non-positive requests return zero before the mutability check.
        if (amount == null || amount.signum() <= 0) return new BigNumber(0L);
        checkMutable();
        BigNumber taken = compareTo(amount) <= 0 ? this.deepCopy() : amount.deepCopy();
        subtract(taken);
        return taken;
    }

    public BigNumber quote(BigNumber max) {
        // Read-only counterpart of extract: returns a copy of min(this, max), and non-positive
        // limits give zero.
        if (max == null || max.signum() <= 0) return new BigNumber(0L);
        return compareTo(max) >= 0 ? max.deepCopy() : this.deepCopy();
    }

    public int getStateLevel() {
        // Returns 0 for zero, 1 for a plain coefficient, and 2 once any exponent digit or energy
        // level exists.
        if (isZero()) return 0;
        return isExponentZero() ? 1 : 2;
    }

    public BigInteger getEnergy() {
        // Returns the exact value when it fits a long, otherwise Long.MAX_VALUE.
        ensureDigestClean();
        return getExactEnergy().orElseGet(() -> BigInteger.valueOf(Long.MAX_VALUE));
    }

    public long getEnergyStoredLong() {
        // Saturating conversion. Exponents above 18 or outside m[0] give Long.MAX_VALUE,
        // non-positive values give 0, and other values truncate, so 1.5 x 10^3 gives 1500.
        if (isZero()) {
            return 0L;
        }
        Integer exponent = smallDecimalExponent(18);
        if (exponent == null) {
            return Long.MAX_VALUE;
        }
        BigDecimal value = coefficient.scaleByPowerOfTen(exponent);
        if (value.signum() <= 0) {
            return 0L;
        }
        if (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) >= 0) {
            return Long.MAX_VALUE;
        }
        return value.longValue();
    }

    public OptionalLong getExactEnergyLong() {
        // Empty unless the value is an integer within long range whose exponent is at most 18.
        // longValueExact throws for fractions and overflow, and that maps to empty.
        Integer exponent = smallDecimalExponent(18);
        if (exponent == null) {
            return OptionalLong.empty();
        }
        try {
            return OptionalLong.of(coefficient.scaleByPowerOfTen(exponent).longValueExact());
        } catch (ArithmeticException exception) {
            return OptionalLong.empty();
        }
    }

    public Optional<BigInteger> getExactEnergy() {
        OptionalLong value = getExactEnergyLong();
        return value.isPresent() ? Optional.of(BigInteger.valueOf(value.getAsLong())) : Optional.empty();
    }

    private Integer smallDecimalExponent(int maximum) {
        // Small exponents are only possible with a zero energy level.
        if (!energyLevel.isZero()) {
            return null;
        }
        return smallLocalDecimalExponent(maximum);
    }

    private Integer smallLocalDecimalExponent(int maximum) {
        // Returns m[0] when it is the only non-zero exponent digit and at most maximum, 0 when
        // there are no digits, and null otherwise.
        if (kNonZeroCount != 0 || digitsNonZeroCount != 0 || maxCounterNonZeroCount != 0
                || maxPlus1NonZeroCount != 0 || maxPlus2NonZeroCount != 0 || mNonZeroCount > 1) {
            return null;
        }
        if (mNonZeroCount == 0) {
            return 0;
        }
        return getM(0) == 0L || getM(0) > maximum ? null : (int) getM(0);
    }

    public boolean isEmpty() { return isZero(); }
    public String toDisplayString() { return toScientificString(); }

    public BigNumber pow(int n) {
        // Uses square-and-multiply over the bits of n. For n = 5 (binary 101), the result takes
        // factor^1, the factor squares twice to factor^4, and the result takes that, giving
        // factor^5. This number is left unchanged, and n = 0 gives one.
        if (n < 0) {
            throw new IllegalArgumentException("negative powers are not supported");
        }
        if (n == 0) {
            return valueOf(1L);
        }
        if (n == 1) {
            return deepCopy();
        }

        BigNumber result = valueOf(1L);
        BigNumber factor = deepCopy();
        int remaining = n;
        while (remaining > 0) {
            if ((remaining & 1) != 0) {
                result.multiply(factor);
            }
            remaining >>>= 1;
            if (remaining != 0) {
                factor.multiply(factor);
            }
        }
        return result;
    }

    public BigNumber multiply(BigNumber other) {
        checkMutable();
        if (other == null || other.isZero() || this.isZero()) {
            clear();
            return this;
        }
        // When squaring, the exponent is read from a copy, because addExponentFrom writes this
        // number's digits while reading the other's.
        BigNumber exponentSource = this == other ? other.deepCopy() : other;
        // Two coefficients below 10 multiply to a value below 100, so at most one power of ten
        // moves into the exponent.
        coefficient = coefficient.multiply(exponentSource.coefficient);
        addExponentFrom(exponentSource);
        normalize();
        return this;
    }

    private void addExponentFrom(BigNumber other) {
        // Adds the other number's exponent digit by digit with one running carry, split the same
        // way as in addExponentDigits, then adds its energy level. A carry out of the top layer
        // adds one level.
        long carry = 0L;
        int maximumPosition = Math.max(highestLocalExponentPosition(), other.highestLocalExponentPosition());
        int localCapacity = EXPONENT_LAYER_COUNT * DIGITS_SIZE;
        for (int position = 0; position <= maximumPosition || carry != 0L; position++) {
            // The loop passes the last local position only while a carry is pending, and that
            // carry is one energy-level unit.
            if (position >= localCapacity) {
                AbsoluteInteger nextLevel = energyLevel.copy();
                nextLevel.increment();
                energyLevel = nextLevel;
                break;
            }
            int layer = position / DIGITS_SIZE;
            int index = position % DIGITS_SIZE;
            long current = getLayerValue(layer, index);
            long incoming = other.getLayerValue(layer, index);
            long available = Long.MAX_VALUE - current;
            long next;
            if (carry == 0L) {
                if (incoming <= available) {
                    next = current + incoming;
                } else {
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
            setLayerValue(layer, index, next);
        }
        if (!other.energyLevel.isZero()) {
            AbsoluteInteger nextLevel = energyLevel.copy();
            nextLevel.add(other.energyLevel);
            energyLevel = nextLevel;
        }
        digestDirty = true;
    }

    private int highestLocalExponentPosition() {
        // Returns the flat position of the highest non-zero digit, or -1 for a zero local
        // exponent.
        for (int layer = EXPONENT_LAYER_COUNT - 1; layer >= 0; layer--) {
            int index = getHighestNonZero(getLayerOrNull(layer));
            if (index >= 0) {
                return layer * DIGITS_SIZE + index;
            }
        }
        return -1;
    }

    public BigNumber multiplySmallInteger(long multiplier) {
        // Returns a new number and leaves this one unchanged, so it also works on immutable
        // instances; zero stays zero.
        if (multiplier <= 0) {
            throw new IllegalArgumentException("multiplier must be positive");
        }
        if (isZero()) {
            return new BigNumber(0L);
        }
        BigNumber result = deepCopy();
        result.coefficient = result.coefficient.multiply(BigDecimal.valueOf(multiplier));
        result.normalize();
        return result;
    }

    public BigNumber divideSmallInteger(long divisor) {
        // Returns a new quotient rounded toward zero and leaves this number unchanged.
        if (divisor <= 0) {
            throw new IllegalArgumentException("divisor must be positive");
        }
        if (isZero()) {
            return new BigNumber(0L);
        }
        // Small exponents are divided exactly as integers: 5 x 10^2 / 3 is 500 / 3 = 166 after
        // divideToIntegralValue.
        Long exponent = exactDecimalExponent(MAX_EXACT_EXPONENT_BITS);
        if (exponent != null) {
            BigDecimal value = coefficient.scaleByPowerOfTen(exponent.intValue());
            return fromBigDecimal(value.divideToIntegralValue(BigDecimal.valueOf(divisor)));
        }
        // Larger values divide only the coefficient, to 60 places rounding down, and then
        // normalize. 1 x 10^5000 / 4 gives 0.25 and then 2.5 x 10^4999.
        BigNumber result = deepCopy();
        result.coefficient = result.coefficient.divide(BigDecimal.valueOf(divisor), PRECISION_THRESHOLD,
                RoundingMode.DOWN);
        result.normalize();
        result.normalizeSmallIntegerQuotient();
        return result;
    }

    /**
     * Converts a non-negative scientific number to an exact absolute integer, then floors the quotient.
     * Stored integers may exceed {@link BigInteger}; those values are rejected instead of silently overflowing.
     */
    public AbsoluteInteger floorDivideToAbsoluteInteger(long divisor) {
        // Expands the value exactly, so the exponent must pass toBigIntegerExponent and fit an
        // int. The fractional part is dropped before dividing.
        if (divisor <= 0) {
            throw new IllegalArgumentException("divisor must be positive");
        }
        if (signum() < 0) {
            throw new IllegalStateException("negative values cannot become an absolute integer");
        }
        if (isZero()) {
            return new AbsoluteInteger();
        }
        BigInteger exponent = toBigIntegerExponent();
        if (exponent.bitLength() > Integer.SIZE - 1) {
            throw new ArithmeticException("integer needs more addressable JVM digits than can be allocated");
        }
        BigInteger integer = coefficient.scaleByPowerOfTen(exponent.intValueExact()).toBigInteger();
        return AbsoluteInteger.fromBigInteger(integer.divide(BigInteger.valueOf(divisor)));
    }

    private void normalizeSmallIntegerQuotient() {
        // Repeats normalize's downward loop so the quotient's coefficient is at least one unless
        // the exponent is zero.
        while (coefficient.abs().compareTo(BigDecimal.ONE) < 0 && !isExponentZero()) {
            coefficient = coefficient.multiply(BigDecimal.TEN);
            decrementExponent();
        }
        digestDirty = true;
    }

    private Long exactDecimalExponent(long maximum) {
        // Like smallLocalDecimalExponent but with a long bound, and it also requires a zero energy
        // level. Returns 0 for no digits, and null when the digit is not in m[0] or is above
        // maximum.
        if (!energyLevel.isZero() || kNonZeroCount != 0 || digitsNonZeroCount != 0
                || maxCounterNonZeroCount != 0 || maxPlus1NonZeroCount != 0
                || maxPlus2NonZeroCount != 0 || mNonZeroCount > 1) {
            return null;
        }
        int highest = getHighestNonZero(m);
        if (highest < 0) {
            return 0L;
        }
        return highest != 0 || getM(0) > maximum ? null : getM(0);
    }

    // ==================== NBT 序列化 ====================

    public CompoundTag toTag() {
        // Writes the coefficient as plain text, each layer's count, each layer as a compound of
        // index-to-digit entries, and the energy level only when it is non-zero.
        ensureDigestClean();
        CompoundTag tag = new CompoundTag();
        tag.putString("coefficient", coefficient.toPlainString());
        tag.putInt("mCount", mNonZeroCount);
        tag.putInt("kCount", kNonZeroCount);
        tag.putInt("digitsCount", digitsNonZeroCount);
        tag.putInt("maxCounterCount", maxCounterNonZeroCount);
        tag.putInt("maxPlus1Count", maxPlus1NonZeroCount);
        tag.putInt("maxPlus2Count", maxPlus2NonZeroCount);
        writeLayer(tag, "m", m, mNonZeroCount);
        writeLayer(tag, "K", K, kNonZeroCount);
        writeLayer(tag, "digits", digits, digitsNonZeroCount);
        writeLayer(tag, "maxCounter", maxCounter, maxCounterNonZeroCount);
        writeLayer(tag, "maxPlus1", maxPlus1, maxPlus1NonZeroCount);
        writeLayer(tag, "maxPlus2", maxPlus2, maxPlus2NonZeroCount);
        if (!energyLevel.isZero()) {
            tag.put("energy_level", energyLevel.toTag());
        }
        return tag;
    }

    private static void writeLayer(CompoundTag target, String key, long[] layer, int nonZeroCount) {
        // Keys are decimal indices and only non-zero digits are stored. The loop stops once
        // nonZeroCount digits are written, so trailing zeros are skipped.
        if (layer == null || nonZeroCount == 0) return;
        CompoundTag layerTag = new CompoundTag();
        int remaining = nonZeroCount;
        for (int i = 0; i < layer.length && remaining > 0; i++) {
            if (layer[i] != 0L) {
                layerTag.putLong(String.valueOf(i), layer[i]);
                remaining--;
            }
        }
        target.put(key, layerTag);
    }

    public CompoundTag toNBT() {
        return toTag();
    }

    public static BigNumber fromTag(CompoundTag tag) {
        // A null tag gives zero. A missing coefficient defaults to one, and an unparseable or
        // out-of-range coefficient gives zero.
        if (tag == null) return new BigNumber(0L);
        BigDecimal coefficient;
        try {
            coefficient = tag.contains("coefficient")
                    ? new BigDecimal(tag.getString("coefficient"))
                    : BigDecimal.ONE;
        } catch (NumberFormatException exception) {
            return new BigNumber(0L);
        }

        // The coefficient is assigned directly after being checked against [0.1, 10), bypassing
        // normalization.
        BigNumber num = new BigNumber(BigDecimal.ONE, false);
        coefficient = coefficient.stripTrailingZeros();
        if (coefficient.signum() != 0
                && (coefficient.abs().compareTo(new BigDecimal("0.1")) < 0
                || coefficient.abs().compareTo(BigDecimal.TEN) >= 0)) {
            return new BigNumber(0L);
        }
        num.coefficient = coefficient;
        // A zero coefficient returns before any layer is read, so stored digits of a zero are
        // ignored.
        if (num.isZero()) {
            return num;
        }

        // Digits go through the setters, so counts are rebuilt from the data; the stored count
        // entries are not read.
        readLayer(tag.getCompound("m"), num::setM);
        readLayer(tag.getCompound("K"), num::setK);
        readLayer(tag.getCompound("digits"), num::setDigits);
        readLayer(tag.getCompound("maxCounter"), num::setMaxCounter);
        readLayer(tag.getCompound("maxPlus1"), num::setMaxPlus1);
        readLayer(tag.getCompound("maxPlus2"), num::setMaxPlus2);
        if (tag.contains("energy_level")) {
            num.energyLevel = AbsoluteInteger.fromTag(tag.getCompound("energy_level"));
        } else if (tag.contains("overflow")) {
            num.energyLevel = AbsoluteInteger.fromLegacyOverflow(tag.getCompound("overflow"));
        }
        num.digestDirty = true;
        return num;
    }

    public static BigNumber fromNBT(CompoundTag tag) {
        return fromTag(tag);
    }

    @FunctionalInterface
    private interface LayerSetter { void set(int index, long value); }

    private static void readLayer(CompoundTag tag, LayerSetter setter) {
        // Skips keys that are not integers, as well as entries with an out-of-range index or a
        // negative value.
        for (String key : tag.getAllKeys()) {
            try {
                int index = Integer.parseInt(key);
                long value = tag.getLong(key);
                if (index >= 0 && index < DIGITS_SIZE && value >= 0L) {
                    setter.set(index, value);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    // ==================== 便捷接口 ====================

    public void addEnergy(BigInteger amount) {
        checkMutable();
        // Non-positive amounts are ignored; positive ones go through add.
        if (amount == null || amount.signum() <= 0) return;
        add(fromBigDecimal(new BigDecimal(amount)));
    }

    public void addEnergy(long amount) {
        checkMutable();
        if (amount <= 0L) return;
        // On zero, the amount simply becomes the value, with its decimal exponent placed in m[0].
        if (isZero()) {
            initializeCoefficient(BigDecimal.valueOf(amount));
            digestDirty = true;
            return;
        }

        // 指数超出精度范围时, 小额加法可忽略
        Integer exponent = smallDecimalExponent(PRECISION_THRESHOLD);
        if (exponent == null) return;
        // Rebuilds the plain value and normalizes it again: 1.5 x 10^3 plus 250 gives 1750, stored
        // as 1.75 with m[0] = 3.
        BigDecimal value = coefficient.scaleByPowerOfTen(exponent).add(BigDecimal.valueOf(amount));
        replaceLowExponentValue(value);
    }

    public void addEnergy(BigNumber other) {
        // Works like add, but other must be positive, and the shifted coefficient is divided to 60
        // decimal places with half-even rounding instead of an exact shift.
        checkMutable();
        if (other == null || other.signum() <= 0) return;

        if (this.isZero()) {
            copyFrom(other);
            return;
        }

        ensureDigestClean();
        other.ensureDigestClean();
        // With both exponents zero, the coefficients add directly.
        if (this.isExponentZero() && other.isExponentZero()) {
            coefficient = coefficient.add(other.coefficient);
            normalize();
            return;
        }
        Integer diff = smallExponentDifference(other);
        if (diff == null) {
            // When the exponents are too far apart, whichever number has the larger exponent is
            // kept, then normalized.
            if (compareExponentLevel(other) < 0) {
                copyFrom(other);
            }
            normalize();
            return;
        }

        int absDiff = Math.abs(diff);
        if (diff < 0) {
            BigDecimal divisor = BigDecimal.TEN.pow(absDiff);
            BigDecimal alignedCoeff = coefficient.divide(divisor, PRECISION_THRESHOLD, RoundingMode.HALF_EVEN);
            coefficient = alignedCoeff.add(other.coefficient);
            copyExponentFrom(other);
        } else {
            BigDecimal divisor = BigDecimal.TEN.pow(absDiff);
            BigDecimal alignedCoeff = other.coefficient.divide(divisor, PRECISION_THRESHOLD, RoundingMode.HALF_EVEN);
            coefficient = coefficient.add(alignedCoeff);
        }

        normalize();
    }

    public BigInteger extractBigInteger(BigInteger max) {
        // Extracts min(this, max) and returns it rounded down; the taken amount's exponent must
        // expand through toBigIntegerExponent.
        if (max == null || max.signum() <= 0) return BigInteger.ZERO;
        if (this.isZero()) return BigInteger.ZERO;
        return this.extract(fromBigDecimal(new BigDecimal(max))).toBigIntegerFloor();
    }

    /** The value as an integer, rounded down; the exponent must fit {@link #toBigIntegerExponent()}. */
    private BigInteger toBigIntegerFloor() {
        return coefficient.scaleByPowerOfTen(toBigIntegerExponent().intValueExact()).toBigInteger();
    }

    public long quoteChunk(long max) {
        // Offers at most max, reading the stored amount as a saturated long.
        if (max <= 0) return 0L;
        return Math.min(getEnergyStoredLong(), max);
    }

    public long extractChunk(long max) {
        // Returns min(stored, max) and subtracts it only when the plain value can be rebuilt. That
        // requires the exponent to sit in m[0] within 60 plus the chunk's own decimal exponent.
        // Beyond that, the chunk is below precision and the stored value is left unchanged.
        if (max <= 0 || isZero()) return 0L;
        long toExtract = quoteChunk(max);
        if (toExtract <= 0L) return 0L;
        // Decimal exponent of the chunk: 1500 has four digits, giving 3.
        int amountExponent = Long.toString(toExtract).length() - 1;
        Integer exponent = smallDecimalExponent(PRECISION_THRESHOLD + amountExponent);
        // For example, 2 x 10^5 minus 1500 gives 198500, stored as 1.985 with m[0] = 5.
        if (exponent != null && exponent - amountExponent <= PRECISION_THRESHOLD) {
            BigDecimal value = coefficient.scaleByPowerOfTen(exponent)
                    .subtract(BigDecimal.valueOf(toExtract));
            replaceLowExponentValue(value);
        }
        return toExtract;
    }

    private void replaceLowExponentValue(BigDecimal value) {
        // Clears m[0] first because initializeCoefficient writes m only when the new value is 10
        // or more; a result below 10 would otherwise keep the old exponent. Negative results clamp
        // to zero.
        coefficient = BigDecimal.ZERO;
        if (mNonZeroCount != 0) {
            setM(0, 0L);
        }
        initializeCoefficient(value.max(BigDecimal.ZERO));
        digestDirty = true;
    }

    public BigNumber quoteContainer(BigNumber amount) { return quote(amount); }
    public BigNumber extractContainer(BigNumber amount) { return extract(amount); }
    public BigInteger quoteBigInteger(BigInteger max) {
        // Read-only version: returns min(this, max) rounded down.
        if (max == null || max.signum() <= 0) return BigInteger.ZERO;
        return this.quote(fromBigDecimal(new BigDecimal(max))).toBigIntegerFloor();
    }

    public BigInteger getDisplayEnergy() {
        return getEnergy();
    }

    public long getOverflowCount() {
        // Returns the energy level as a long: 0 when there is none, and Long.MAX_VALUE when its
        // input text does not parse as a long.
        if (energyLevel.isZero()) {
            return 0L;
        }
        String input = energyLevel.toInputString();
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException ignored) {
            return Long.MAX_VALUE;
        }
    }

    public AbsoluteInteger getEnergyLevel() {
        return energyLevel.copy();
    }

    public String getEnergyLevelString() {
        return energyLevel.toCalculationString();
    }

    public String getEnergyLevelInputString() {
        return energyLevel.toInputString();
    }

    public void setEnergyLevel(String decimalLevel) {
        // The parse completes before the field is assigned, so a failing parse keeps the old
        // level.
        checkMutable();
        energyLevel = AbsoluteInteger.parse(decimalLevel);
        digestDirty = true;
    }

    /** Display-only exact equivalent using the final level {@code (M)(2^24772608)+local}. */
    public String toLowestLevelEquivalentString() {
        // Simple exponents print as rounded scientific text. Otherwise the form is 'coefficient x
        // 10^(...) FE', with the energy level written as a multiple of 2^24772608 followed by the
        // local terms.
        if (isZero()) {
            return "0 FE";
        }
        if (energyLevel.isZero() && !usesExtendedExponentDigits()) {
            return toCompactScientificString();
        }
        String displayedCoefficient = formatDisplayCoefficient(coefficient);
        String localExponent = localExponentCalculationString();
        if (energyLevel.isZero()) {
            return displayedCoefficient + " x 10^(" + localExponent + ") FE";
        }
        return displayedCoefficient + " x 10^((" + energyLevel.toCalculationString()
                + ") x 2^" + ENERGY_LEVEL_EXPONENT_POWER
                + ("0".equals(localExponent) ? "" : " + " + localExponent) + ") FE";
    }

    private String toCompactScientificString() {
        // Follows the same walk as toScientificString, then rounds to eight significant digits.
        // Rounding can reach ten, so 9.99999999 rounds to 10.000000 and becomes 1 with the
        // exponent raised by one.
        String exponent = decimalExponentFromLayers();
        BigDecimal normalized = coefficient.stripTrailingZeros();
        int sign = normalized.signum();
        normalized = normalized.abs();
        while (normalized.compareTo(BigDecimal.TEN) >= 0) {
            normalized = normalized.scaleByPowerOfTen(-1);
            exponent = adjustExponentString(exponent, 1);
        }
        while (normalized.compareTo(BigDecimal.ONE) < 0) {
            normalized = normalized.scaleByPowerOfTen(1);
            exponent = adjustExponentString(exponent, -1);
        }
        normalized = normalized.round(DISPLAY_COEFFICIENT_CONTEXT);
        if (normalized.compareTo(BigDecimal.TEN) >= 0) {
            normalized = normalized.scaleByPowerOfTen(-1);
            exponent = adjustExponentString(exponent, 1);
        }
        if (sign < 0) {
            normalized = normalized.negate();
        }
        return formatPlainDecimal(normalized) + "E" + exponent + " FE";
    }

    private static String formatDisplayCoefficient(BigDecimal value) {
        return formatPlainDecimal(value.round(DISPLAY_COEFFICIENT_CONTEXT));
    }

    private static String formatPlainDecimal(BigDecimal value) {
        // Strips trailing zeros and avoids exponent notation, so 2.50 prints as 2.5 and 1E+1
        // prints as 10.
        BigDecimal displayed = value.stripTrailingZeros();
        if (displayed.scale() < 0) {
            displayed = displayed.setScale(0);
        }
        return displayed.toPlainString();
    }

    public static String getEnergyLevelUnitCalculationString() {
        return "10^(2^" + ENERGY_LEVEL_EXPONENT_POWER + ") FE";
    }

    private String localExponentCalculationString() {
        // Shows the local exponent without the energy level. A single m digit within 4096 bits is
        // printed as an exact decimal, any other lone digit as one term, and anything else as the
        // top four terms followed by ' + ...'.
        int localTerms = localExponentDigitCount();
        if (localTerms == 0) {
            return "0";
        }
        if (kNonZeroCount == 0 && digitsNonZeroCount == 0 && maxCounterNonZeroCount == 0
                && maxPlus1NonZeroCount == 0 && maxPlus2NonZeroCount == 0
                && mNonZeroCount <= 1 && highestExponentBitIgnoringLevel() <= MAX_EXACT_EXPONENT_BITS) {
            return toLocalBigIntegerExponent().toString();
        }
        if (localTerms == 1) {
            for (int layer = EXPONENT_LAYER_COUNT - 1; layer >= 0; layer--) {
                int index = getHighestNonZero(getLayerOrNull(layer));
                if (index >= 0) {
                    StringBuilder expression = new StringBuilder();
                    long position = layer * (long) DIGITS_SIZE + index;
                    appendExponentTerm(expression, Long.toString(getLayerValue(layer, index)), position * BIT_COUNT);
                    return expression.toString();
                }
            }
        }
        StringBuilder expression = new StringBuilder();
        int displayed = 0;
        for (int layer = EXPONENT_LAYER_COUNT - 1; layer >= 0 && displayed < 4; layer--) {
            long[] values = getLayerOrNull(layer);
            if (values == null) {
                continue;
            }
            for (int index = values.length - 1; index >= 0 && displayed < 4; index--) {
                if (values[index] != 0L) {
                    long position = layer * (long) DIGITS_SIZE + index;
                    appendExponentTerm(expression, Long.toString(values[index]), position * BIT_COUNT);
                    displayed++;
                }
            }
        }
        if (localTerms > displayed) {
            expression.append(" + ...");
        }
        return expression.toString();
    }

    private int highestExponentBitIgnoringLevel() {
        // Same bound as highestExponentBit, without the energy level check.
        if (getHighestNonZero(maxPlus2) >= 0 || getHighestNonZero(maxPlus1) >= 0
                || getHighestNonZero(maxCounter) >= 0 || getHighestNonZero(digits) >= 0
                || getHighestNonZero(K) >= 0) {
            return Integer.MAX_VALUE;
        }
        int highest = getHighestNonZero(m);
        if (highest < 0) {
            return 0;
        }
        long bit = (long) highest * BIT_COUNT + BIT_COUNT;
        return bit > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) bit;
    }

    public ContainerState toContainerState() {
        // Packs the full tag under 'big_number' next to summary fields. M, K and maxCounter hold
        // the highest non-zero index plus one, or 0 for an empty layer. towerHeight is 0 for zero,
        // 1 without an energy level and 2 with one. The fingerprint XORs the coefficient hash, the
        // digest, the level hash and the shifted counts.
        ensureDigestClean();
        CompoundTag tag = new CompoundTag();
        tag.put("big_number", toTag());
        tag.putInt("M", getHighestNonZero(m) + 1);
        tag.putInt("K", getHighestNonZero(K) + 1);
        tag.putInt("maxCounter", getHighestNonZero(maxCounter) + 1);
        tag.putInt("towerHeight", energyLevel.isZero() ? (isZero() ? 0 : 1) : 2);
        tag.putInt("version", 6);
        long fp = coefficient.hashCode() ^ digestHigh ^ digestLow ^ energyLevel.hashCode()
                ^ (long) mNonZeroCount ^ ((long) kNonZeroCount << 8)
                ^ ((long) digitsNonZeroCount << 16) ^ ((long) maxCounterNonZeroCount << 24)
                ^ ((long) maxPlus1NonZeroCount << 32) ^ ((long) maxPlus2NonZeroCount << 40);
        tag.putLong("fingerprint", fp);
        return new ContainerState(tag);
    }

    public void fromContainerState(ContainerState state) {
        // A state carrying 'big_number' is restored exactly; otherwise its flat digit array is
        // split into layers.
        if (state == null) return;
        checkMutable();

        CompoundTag stateTag = state.toTag();
        if (stateTag.contains("big_number")) {
            copyFrom(fromTag(stateTag.getCompound("big_number")));
            return;
        }

        clear();
        digestDirty = true;
        long[] src = state.digits();
        // Slices the array in order: M digits to m, K digits to K, the middle to digits, and the
        // last maxCounter digits to maxCounter. With 10 digits, M = 2, K = 3 and maxCounter = 2, m
        // takes 0-1, K takes 2-4, digits takes 5-7 and maxCounter takes 8-9.
        int mSize = Math.min(Math.max(state.M(), 0), Math.min(DIGITS_SIZE, src.length));
        for (int i = 0; i < mSize; i++) {
            long v = src[i];
            if (v != 0L) setM(i, v);
        }

        kNonZeroCount = 0;
        K = null;
        int kStart = mSize;
        int kSize = Math.min(Math.max(state.K(), 0), Math.min(DIGITS_SIZE, src.length - kStart));
        for (int i = 0; i < kSize; i++) {
            long v = src[kStart + i];
            if (v != 0L) setK(i, v);
        }

        digitsNonZeroCount = 0;
        digits = null;
        int dStart = kStart + kSize;
        int reservedMaxCounter = Math.min(Math.max(state.maxCounter(), 0), src.length - dStart);
        // digits 占用 K 之后、末尾 maxCounter 预留区之前的数位
        int dSize = Math.min(DIGITS_SIZE, src.length - dStart - reservedMaxCounter);
        for (int i = 0; i < dSize; i++) {
            long v = src[dStart + i];
            if (v != 0L) setDigits(i, v);
        }

        maxCounterNonZeroCount = 0; maxCounter = null;
        maxPlus1 = null; maxPlus1NonZeroCount = 0;
        maxPlus2 = null; maxPlus2NonZeroCount = 0;
        int mcStart = dStart + dSize;
        int mcSize = Math.min(reservedMaxCounter, Math.min(DIGITS_SIZE, src.length - mcStart));
        for (int i = 0; i < mcSize; i++) {
            long v = src[mcStart + i];
            if (v != 0L) setMaxCounter(i, v);
        }
        // clear() leaves the coefficient at zero and this path never sets it, so any positive
        // towerHeight sets the coefficient to one and raises the decoded exponent by 300, one
        // increment at a time.
        if (state.towerHeight() > 0 && isZero()) {
            coefficient = BigDecimal.ONE;
            for (int i = 0; i < 300; i++) {
                incrementExponent();
            }
        }
    }

    private void clear() {
        // Returns the number to zero: a zero coefficient, no layers, a fresh energy level, and a
        // digest marked for rebuilding.
        coefficient = BigDecimal.ZERO;
        clearExponentLayers();
        energyLevel = new AbsoluteInteger();
        digestDirty = true;
    }
}
