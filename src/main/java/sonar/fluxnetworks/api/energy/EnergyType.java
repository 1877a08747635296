package sonar.fluxnetworks.api.energy;

import javax.annotation.Nonnull;

/**
 * Energy units shown to players.
 */
public enum EnergyType {
    FE("FE");

    private final String mUnit;

    EnergyType(String unit) {
        mUnit = unit;
    }

    /**
     * @return the amount with digit grouping and this unit, e.g. {@code 5,000 FE}
     */
    @Nonnull
    public String getStorage(long energy) {
        return String.format("%,d %s", energy, mUnit);
    }
}
