// Stand-in for the Mekanism API's mekanism.api.energy.IStrictEnergyHandler: the member the mod calls.
package mekanism.api.energy;

import mekanism.api.Action;

public interface IStrictEnergyHandler {

    /**
     * @return the amount that was not accepted
     */
    long insertEnergy(long amount, Action action);
}
