/*
 * Wraps one BigNumber container behind an API that mostly takes and returns BigInteger, and passes
 * the BigNumber and chunk calls straight through to that container. Mutators other than readNBT
 * increment a version counter when they act, and reads leave it alone, so callers can compare
 * versions to spot changes. State is stored in NBT as a container-state tag plus the version and
 * swallowed count. Loading also accepts an older tag that holds the energy as a decimal string.
 */
package sonar.fluxnetworks.common.device.energy;

import java.math.BigInteger;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * 极限能量存储 - 支持无限制 FE 存储
 * <p>
 * 适配器层：内部使用 {@link BigNumber} 高精度容器，
 * 但对外保持 {@link BigInteger} 兼容 API。
 */
public class UltimateEnergyStorage {

    public static final int MAX_LEVEL = 9;

    /**
     * This field is not final: setEnergy and setStateLevel put a new object here, so a reference
     * taken earlier from getContainer stops tracking this storage.
     */
    private BigNumber mContainer = new BigNumber(0L);

    private long mVersion           = 0L;
    /**
     * In the shown code this count changes only in readNBT, which restores it from the tag written
     * by writeNBT.
     */
    private long mSwallowedCount    = 0L;

    public UltimateEnergyStorage() {
    }
    
    /**
     * Null or non-positive initial energy leaves the container empty.
     */
    public UltimateEnergyStorage(BigInteger initialEnergy) {
        if (initialEnergy != null && initialEnergy.signum() > 0) {
            this.mContainer.addEnergy(initialEnergy);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 写入
    // ──────────────────────────────────────────────────────────────────────────
    
    public void addEnergy(BigInteger amount) {
        // Unlike the BigNumber overload, this one has no guard, so the version increases even for
        // a zero amount.
        this.mContainer.addEnergy(amount);
        mVersion++;
    }

    public void addEnergy(BigNumber amount) {
        if (amount != null && amount.signum() > 0) {
            this.mContainer.addEnergy(amount);
            mVersion++;
        }
    }

    /**
     * 只做判定，不触发增长。
     */
    public boolean canAddEnergy(BigInteger amount) {
        // Only the sign is checked and no capacity is consulted, so any positive amount passes.
        if (amount != null && amount.signum() > 0) return true;
        return false;
    }

    /**
     * 取出指定能量。
     */
    public BigInteger removeEnergy(BigInteger amount) {
        if (amount != null && amount.signum() > 0) {
            // The version increases before extraction, even if the container holds less than was
            // asked for.
            mVersion++;
            return this.mContainer.extractBigInteger(amount);
        }
        return BigInteger.ZERO;
    }
    
    public void setEnergy(BigInteger energy) {
        mVersion++;
        // A fresh container is built rather than the existing one cleared, so earlier getContainer
        // references keep the old value.
        this.mContainer = new BigNumber(0L);
        if (energy != null && energy.signum() > 0) {
            this.mContainer.addEnergy(energy);
        }
    }

    /**
     * 使用容器状态恢复，不从 BigInteger 重新构造。
     */
    public void replaceState(ContainerState state) {
        // The state is loaded into the existing container object, so getContainer references stay
        // attached, unlike with setEnergy.
        this.mContainer.fromContainerState(state);
        mVersion++;
    }

    public ContainerState getContainerState() {
        return this.mContainer.toContainerState();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 读取
    // ──────────────────────────────────────────────────────────────────────────
    
    public BigInteger getEnergy() {
        return this.mContainer.getEnergy();
    }

    /**
     * 读取精确整数值（若有）。
     */
    public Optional<BigInteger> getExactEnergy() {
        return this.mContainer.getExactEnergy();
    }

    public boolean hasExactEnergy() {
        return getExactEnergy().isPresent();
    }

    /**
     * 获取玩家看到的显示容量（非精确余额）。
     */
    public BigInteger getDisplayEnergy() {
        return this.mContainer.getDisplayEnergy();
    }

    public BigNumber getContainer() {
        return this.mContainer;
    }

    public int getStateLevel() {
        return this.mContainer.getStateLevel();
    }

    public long getOverflowCount() {
        return this.mContainer.getOverflowCount();
    }

    /** 始终返回 0。 */
    public BigInteger getFinalOverflowCount() {
        return BigInteger.ZERO;
    }

    /**
     * 是否处于无限状态。
     */
    public boolean isInfinite() {
        // isUncountable uses this same exponent test.
        return !this.mContainer.isExponentZero();
    }

    /** 是否能量不可精确计算。 */
    public boolean isUncountable() {
        return isInfinite();
    }

    public long getVersion() {
        return this.mVersion;
    }

    public long getSwallowedCount() {
        return this.mSwallowedCount;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 等级操作
    // ──────────────────────────────────────────────────────────────────────────
    
    /** 忽略 level，直接清空容器；请改用 replaceState(...)。 */
    public void setStateLevel(int level) {
        this.mContainer = new BigNumber(0L);
        mVersion++;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // NBT 读写
    // ──────────────────────────────────────────────────────────────────────────
    
    public void writeNBT(CompoundTag tag) {
        // These keys must match the ones readNBT looks for.
        tag.put("container_state", this.mContainer.toContainerState().toTag());
        
        tag.putLong("version", mVersion);
        tag.putLong("swallowedCount", mSwallowedCount);
    }
    
    public void readNBT(CompoundTag tag) {
        // container_state takes precedence; the older energy_symbol key is read only when it is
        // absent.
        if (tag.contains("container_state")) {
            this.mContainer.fromContainerState(ContainerState.fromTag(tag.getCompound("container_state")));
        } else if (tag.contains("energy_symbol")) {
            // 旧格式：能量以十进制字符串保存
            String val = tag.getString("energy_symbol");
            if (val != null && !val.isBlank()) {
                try {
                    // The older value is added to whatever the container already holds rather than
                    // replacing it. A string that fails to parse leaves the container unchanged.
                    this.mContainer.addEnergy(new BigInteger(val));
                } catch (Exception e) {
                    // 忽略无法解析的值
                }
            }
        }
        // When a key is missing, the current value is kept instead of being reset.
        if (tag.contains("version")) {
            this.mVersion = tag.getLong("version");
        }
        if (tag.contains("swallowedCount")) {
            this.mSwallowedCount = tag.getLong("swallowedCount");
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 容器委托
    // ──────────────────────────────────────────────────────────────────────────

    public long quoteChunk(long max) {
        return mContainer.quoteChunk(max);
    }

    public BigNumber quoteContainer(BigNumber amount) {
        return mContainer.quoteContainer(amount);
    }

    public BigNumber extractContainer(BigNumber amount) {
        // Extract calls increase the version, while the quote calls above leave it unchanged.
        mVersion++;
        return mContainer.extractContainer(amount);
    }

    public long extractChunk(long max) {
        mVersion++;
        return mContainer.extractChunk(max);
    }

    public BigInteger extractBigInteger(BigInteger max) {
        mVersion++;
        return mContainer.extractBigInteger(max);
    }

    public BigInteger quoteBigInteger(BigInteger max) {
        return mContainer.quoteBigInteger(max);
    }
}
