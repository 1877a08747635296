/*
 * Three named levels of access: owner, user and blocked.
 */
package sonar.fluxnetworks.api.network;

public enum AccessLevel {
    OWNER,
    USER,
    BLOCKED
}
