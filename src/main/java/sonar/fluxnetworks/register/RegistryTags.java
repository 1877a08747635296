/*
 * Holds the item tag key flux_storage in the mod's namespace; the key only names the tag, whose
 * members come from data files.
 */
package sonar.fluxnetworks.register;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import sonar.fluxnetworks.FluxNetworks;

public final class RegistryTags {

    public static final TagKey<Item> FLUX_STORAGE = TagKey.create(Registries.ITEM, FluxNetworks.location("flux_storage"));

    private RegistryTags() {
    }
}
