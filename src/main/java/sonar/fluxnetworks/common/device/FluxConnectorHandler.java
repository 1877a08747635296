package sonar.fluxnetworks.common.device;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;

/**
 * Moves a device's energy between the device and its network.
 */
public abstract class FluxConnectorHandler {

    private long mLimit = Long.MAX_VALUE;
    private int mPriority;

    /**
     * @return the energy held for the network, saturated to long
     */
    public abstract long getBuffer();

    public abstract void addToBuffer(long amount);

    /**
     * @return the amount removed
     */
    public abstract long removeFromBuffer(long maxRemove);

    /**
     * Called after each transfer cycle of the network.
     */
    protected void onCycleEnd() {
    }

    /**
     * @return the most the device moves in one transfer
     */
    public long getLimit() {
        return mLimit;
    }

    public void setLimit(long limit) {
        mLimit = limit;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public void writeCustomTag(@Nonnull CompoundTag tag) {
        tag.putLong("limit", mLimit);
        tag.putInt("priority", mPriority);
    }

    public void readCustomTag(@Nonnull CompoundTag tag) {
        mLimit = tag.getLong("limit");
        mPriority = tag.getInt("priority");
    }
}
