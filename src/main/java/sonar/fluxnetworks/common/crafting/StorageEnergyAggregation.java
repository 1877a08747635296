/*
 * Sums long energy amounts into one BigNumber, skipping nulls and values of zero or below, so an
 * empty input gives a zero total.
 */
package sonar.fluxnetworks.common.crafting;

import sonar.fluxnetworks.api.energy.BigNumber;

final class StorageEnergyAggregation {

    private StorageEnergyAggregation() {}

    static BigNumber sum(Iterable<Long> energyValues) {
        BigNumber total = new BigNumber(0L);
        for (Long value : energyValues) {
            if (value != null && value > 0L) {
                total.addEnergy(value);
            }
        }
        return total;
    }
}
