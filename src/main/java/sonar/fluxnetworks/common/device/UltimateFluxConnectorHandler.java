package sonar.fluxnetworks.common.device;

import java.math.BigInteger;

import javax.annotation.Nonnull;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.energy.UltimateEnergyStorage;

/**
 * The handler of an Ultimate Flux Plug or Point: its buffer is a {@link BigNumber}, so it holds any amount.
 */
public class UltimateFluxConnectorHandler extends FluxConnectorHandler implements InternalBigNumberTransfer {

    private final UltimateEnergyStorage mBuffer = new UltimateEnergyStorage();
    /**
     * This is PLUG until set. receive works only for PLUG and extract only for POINT; the other
     * one always returns 0.
     */
    private FluxDeviceType mDeviceType = FluxDeviceType.PLUG;
    // long amounts received (plug) or extracted (point) in this cycle
    private long mTransferredLong;

    /**
     * @param energyState the device's energy state; every state moves energy alike
     */
    public UltimateFluxConnectorHandler(int energyState) {
    }

    public void setDeviceType(@Nonnull FluxDeviceType type) {
        mDeviceType = type;
    }

    @Nonnull
    public UltimateEnergyStorage getUltimateHandler() {
        return mBuffer;
    }

    /**
     * A plug takes energy in, up to its limit in this cycle and the network's buffer limiter.
     */
    public long receive(long maxReceive, Direction side, boolean simulate, long bufferLimiter) {
        if (mDeviceType != FluxDeviceType.PLUG) {
            return 0;
        }
        // The remaining cycle limit can go negative if the limit drops mid-cycle, which falls to 0
        // below. Example: limit 1000, 600 already taken, maxReceive 500 and limiter 2000 give 400.
        long accepted = Math.min(Math.min(maxReceive, bufferLimiter), getLimit() - mTransferredLong);
        if (accepted <= 0) {
            return 0;
        }
        if (!simulate) {
            mBuffer.addEnergy(BigInteger.valueOf(accepted));
            mTransferredLong += accepted;
        }
        return accepted;
    }

    /**
     * A point gives out what its buffer holds, up to its limit in this cycle.
     */
    public long extract(long maxExtract, Direction side, boolean simulate, long bufferLimiter) {
        if (mDeviceType != FluxDeviceType.POINT) {
            return 0;
        }
        long request = Math.min(maxExtract, getLimit() - mTransferredLong);
        if (request <= 0) {
            return 0;
        }
        // A simulated call uses the quote form and adds nothing to the cycle count.
        long extracted = simulate ? mBuffer.quoteChunk(request) : mBuffer.extractChunk(request);
        if (!simulate) {
            mTransferredLong += extracted;
        }
        return extracted;
    }

    /**
     * @return the long amounts received or extracted in this cycle
     */
    public long getTransferredLong() {
        return mTransferredLong;
    }

    @Override
    protected void onCycleEnd() {
        // Resetting here gives receive and extract a full limit again in the next cycle.
        mTransferredLong = 0;
    }

    @Override
    public long getBuffer() {
        // A long cannot carry more, so a buffer beyond Long.MAX_VALUE reports at most that much.
        return mBuffer.quoteChunk(Long.MAX_VALUE);
    }

    @Override
    public void addToBuffer(long amount) {
        mBuffer.addEnergy(BigInteger.valueOf(amount));
    }

    @Override
    public long removeFromBuffer(long maxRemove) {
        return mBuffer.extractChunk(maxRemove);
    }

    @Override
    public BigNumber getBufferContainer() {
        return mBuffer.getContainer().deepCopy();
    }

    @Override
    public void addToBufferContainer(BigNumber energy) {
        mBuffer.addEnergy(energy);
    }

    @Override
    public BigNumber removeFromBufferContainer(BigNumber energy) {
        return mBuffer.extractContainer(energy);
    }

    public BigInteger getStoredEnergyBigInteger() {
        return mBuffer.getEnergy();
    }

    public int getStateLevel() {
        return mBuffer.getStateLevel();
    }

    public boolean isInfinite() {
        return mBuffer.isInfinite();
    }

    public boolean isUncountable() {
        return mBuffer.isUncountable();
    }

    @Override
    public void writeCustomTag(@Nonnull CompoundTag tag) {
        super.writeCustomTag(tag);
        mBuffer.writeNBT(tag);
    }

    @Override
    public void readCustomTag(@Nonnull CompoundTag tag) {
        super.readCustomTag(tag);
        mBuffer.readNBT(tag);
    }
}
