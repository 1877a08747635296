package sonar.fluxnetworks.api.energy;

/**
 * Energy storage with long amounts, the Flux Networks counterpart of FE's int API.
 */
public interface IFNEnergyStorage {

    /**
     * @return the amount accepted
     */
    long receiveEnergyL(long maxReceive, boolean simulate);

    /**
     * @return the amount extracted
     */
    long extractEnergyL(long maxExtract, boolean simulate);

    long getEnergyStoredL();

    long getMaxEnergyStoredL();

    boolean canExtract();

    boolean canReceive();
}
