package sonar.fluxnetworks.common.connection;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * The energy that crossed a network's boundary in the last tick. Each amount is recorded once,
 * where it crosses: into a plug or the network, out of a point or a storage.
 */
public class NetworkStatistics {

    public BigNumber energyInputContainer = new BigNumber(0L);
    public BigNumber energyOutputContainer = new BigNumber(0L);
    public int inputOutputComparison;
    public boolean inputFitsLong = true;
    public boolean outputFitsLong = true;
    public String energyInputDisplay = "0 FE";
    public String energyOutputDisplay = "0 FE";

    // the tick being counted
    private BigNumber mInput = new BigNumber(0L);
    private BigNumber mOutput = new BigNumber(0L);

    public void recordExternalInput(@Nonnull BigNumber energy) {
        mInput.addEnergy(energy);
    }

    public void recordExternalOutput(@Nonnull BigNumber energy) {
        mOutput.addEnergy(energy);
    }

    /**
     * Makes the counted tick the last tick and starts counting the next one.
     */
    public void onEndServerTick() {
        set(mInput, mOutput);
        mInput = new BigNumber(0L);
        mOutput = new BigNumber(0L);
    }

    private void set(@Nonnull BigNumber input, @Nonnull BigNumber output) {
        energyInputContainer = input;
        energyOutputContainer = output;
        inputOutputComparison = Integer.signum(input.compareTo(output));
        inputFitsLong = input.getExactEnergyLong().isPresent();
        outputFitsLong = output.getExactEnergyLong().isPresent();
        energyInputDisplay = input.toCalculationString();
        energyOutputDisplay = output.toCalculationString();
    }

    public void writeNBT(@Nonnull CompoundTag tag) {
        tag.put("input", energyInputContainer.toContainerState().toTag());
        tag.put("output", energyOutputContainer.toContainerState().toTag());
    }

    public void readNBT(@Nonnull CompoundTag tag) {
        BigNumber input = new BigNumber(0L);
        BigNumber output = new BigNumber(0L);
        input.fromContainerState(ContainerState.fromTag(tag.getCompound("input")));
        output.fromContainerState(ContainerState.fromTag(tag.getCompound("output")));
        set(input, output);
    }
}
