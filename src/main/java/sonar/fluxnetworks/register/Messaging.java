/*
 * Gets a payload registrar for protocol version "1" from NeoForge's registration event and passes
 * it to ClientMessages and then ServerMessages, which each add their own payload types to it.
 */
package sonar.fluxnetworks.register;

import javax.annotation.Nonnull;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's messages both ways.
 */
public final class Messaging {

    public static void register(@Nonnull RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        ClientMessages.register(registrar);
        ServerMessages.register(registrar);
    }

    private Messaging() {
    }
}
