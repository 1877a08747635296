/*
 * Links a device to its owner's personal flux network, so buffer operations turn into network
 * inputs and outputs instead of local storage. Until setOwner gets a non-null id, receive, extract
 * and getBuffer all return zero. Amounts are capped by getLimit and converted between long and
 * BigInteger.
 */
package sonar.fluxnetworks.common.device;

import java.math.BigInteger;
import java.util.UUID;

import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.connection.PersonalFluxNetwork;

public final class PersonalNetworkInterfaceHandler extends FluxConnectorHandler {

    private final int mEnergyState;
    private UUID mOwner;

    public PersonalNetworkInterfaceHandler(int energyState) {
        mEnergyState = energyState;
    }

    public void setOwner(UUID owner) {
        mOwner = owner;
    }

    public int getEnergyState() {
        return mEnergyState;
    }

    private PersonalFluxNetwork network() {
        return mOwner == null ? null : FluxNetworkData.getOrCreatePersonalNetwork(mOwner);
    }

    public long receive(long maxReceive, boolean simulate) {
        var network = network();
        if (network == null || maxReceive <= 0) {
            return 0;
        }
        // The offer is capped by getLimit, e.g. 500 offered with a limit of 200 accepts 200.
        long accepted = Math.min(maxReceive, getLimit());
        if (!simulate) {
            network.addEnergyInput(BigInteger.valueOf(accepted));
        }
        return accepted;
    }

    public long extract(long maxExtract, boolean simulate) {
        var network = network();
        if (network == null || maxExtract <= 0) {
            return 0;
        }
        BigInteger request = BigInteger.valueOf(Math.min(maxExtract, getLimit()));
        // A simulated extract only reports the smaller of stored energy and the request, while a
        // real one returns what addEnergyOutput reports.
        BigInteger extracted = simulate
                ? network.getStoredEnergy().min(request)
                : network.addEnergyOutput(request);
        // Clamping keeps the BigInteger result within long range before conversion.
        return extracted.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    @Override
    protected void onCycleEnd() {
    }

    @Override
    public void addToBuffer(long amount) {
        receive(amount, false);
    }

    @Override
    public long removeFromBuffer(long maxRemove) {
        return extract(maxRemove, false);
    }

    @Override
    public long getBuffer() {
        var network = network();
        return network == null
                ? 0L
                : network.getStoredEnergy().min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }
}
