// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponents: the game's components the mod uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;

public final class DataComponents {

    /**
     * Has no persistent codec and sends only the plain text, unlike the game.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.<Component>builder()
            .networkSynchronized(StreamCodec.ofMember((name, buffer) -> buffer.writeUtf(name.getString()),
                    buffer -> Component.literal(buffer.readUtf()))).build();

    private DataComponents() {
    }
}
