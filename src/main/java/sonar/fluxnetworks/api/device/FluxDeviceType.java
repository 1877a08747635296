/*
 * The three kinds of flux device: plug, point and storage.
 */
package sonar.fluxnetworks.api.device;

public enum FluxDeviceType {
    PLUG,
    POINT,
    STORAGE
}
