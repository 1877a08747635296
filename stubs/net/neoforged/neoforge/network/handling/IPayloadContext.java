// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext: who a payload came to.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {

    /**
     * @return the server player that sent it on the server, the client's player on the client
     */
    Player player();
}
