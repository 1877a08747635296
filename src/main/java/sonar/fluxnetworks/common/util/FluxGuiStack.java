/*
 * Holds shared item stacks used as device icons in screens.
 */
package sonar.fluxnetworks.common.util;

import net.minecraft.world.item.ItemStack;

import sonar.fluxnetworks.register.RegistryItems;

/**
 * Stacks that show devices in screens.
 */
public final class FluxGuiStack {

    /**
     * Built when the class first loads, so the item registry must already be filled. Each stack
     * uses the first entry of its array.
     */
    public static final ItemStack FLUX_PLUG = new ItemStack(RegistryItems.ULTIMATE_FLUX_PLUGS[0].get());
    public static final ItemStack FLUX_POINT = new ItemStack(RegistryItems.ULTIMATE_FLUX_POINTS[0].get());
    public static final ItemStack ULTIMATE_STORAGE = new ItemStack(RegistryItems.ULTIMATE_FLUX_STORAGE.get());

    private FluxGuiStack() {
    }
}
