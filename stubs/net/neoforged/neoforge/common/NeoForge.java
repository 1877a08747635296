// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.NeoForge: the game's event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {

    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {
    }
}
