package sonar.fluxnetworks.api.device;

/**
 * A device that takes energy into its network.
 */
public interface IFluxPlug extends IFluxProvider {
}
