/*
 * Declares how a device moves BigNumber energy into and out of its buffer. The request and
 * external-drain queries default to zero unless an implementer overrides them.
 */
package sonar.fluxnetworks.common.device;

import sonar.fluxnetworks.api.energy.BigNumber;

public interface InternalBigNumberTransfer {

    BigNumber getBufferContainer();

    void addToBufferContainer(BigNumber energy);

    BigNumber removeFromBufferContainer(BigNumber energy);

    default BigNumber getBufferContainerRequest(BigNumber maxAddedBig) {
        return new BigNumber(0L);
    }

    default long getBufferContainerRequestLong() {
        return 0L;
    }

    default BigNumber drainExternalOutputContainer() {
        return new BigNumber(0L);
    }
}
