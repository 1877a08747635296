/*
 * FluxNetwork lets anyone use a PUBLIC network, but only the owner a PRIVATE one.
 */
package sonar.fluxnetworks.api.network;

public enum SecurityLevel {
    PUBLIC,
    PRIVATE
}
