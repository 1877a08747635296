package sonar.fluxnetworks.common.device;

import sonar.fluxnetworks.api.device.FluxDeviceType;

/**
 * The handler of a flux storage: the network puts what its points do not take into it.
 */
public abstract class FluxStorageHandler extends UltimateFluxConnectorHandler {

    FluxStorageHandler() {
        super(0);
        setDeviceType(FluxDeviceType.STORAGE);
    }

    /**
     * The Ultimate Flux Storage's handler, which holds any amount.
     */
    public static class Ultimate extends FluxStorageHandler {

        public long getOverflowCount() {
            return getUltimateHandler().getOverflowCount();
        }
    }
}
