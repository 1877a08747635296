package sonar.fluxnetworks.api.energy;

/**
 * Large integer energy storage API.
 */
public interface IBigNumberEnergyStorage {

    /**
     * Adds energy to the storage. Returns the amount actually accepted.
     *
     * @param toReceive the maximum amount to receive
     * @param simulate  whether this operation is simulated
     * @return the actual amount received
     */
    BigNumber receiveEnergy(BigNumber toReceive, boolean simulate);

    /**
     * Removes energy from the storage. Returns the amount actually extracted.
     *
     * @param toExtract the maximum amount to extract
     * @param simulate  whether this operation is simulated
     * @return the actual amount extracted
     */
    BigNumber extractEnergy(BigNumber toExtract, boolean simulate);

    /**
     * Returns the current energy stored.
     *
     * @return the energy stored
     */
    BigNumber getEnergyStored();

    /**
     * Returns whether this storage supports energy extraction.
     */
    boolean canExtract();

    /**
     * Returns whether this storage supports energy reception.
     */
    boolean canReceive();
}
