// Stand-in for the Mekanism API's mekanism.api.Action.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE
}
