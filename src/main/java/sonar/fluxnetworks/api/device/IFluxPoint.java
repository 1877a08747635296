package sonar.fluxnetworks.api.device;

/**
 * A device that gives its network's energy out.
 */
public interface IFluxPoint extends IFluxProvider {
}
