// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.events.GuiEventListener: clicks and focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
