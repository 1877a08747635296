/*
 * Carries a device's network id and its optional name, transfer limit and priority as one compound
 * tag, so a missing optional key stays absent through a save and a load.
 */
package sonar.fluxnetworks.common.data;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

/**
 * A device's settings, kept on its item when it is broken and applied when it is placed.
 */
public record FluxDeviceConfigComponent(int networkId, Optional<String> customName, Optional<Long> limit,
                                        Optional<Integer> priority) {

    public static final Codec<FluxDeviceConfigComponent> CODEC =
            CompoundTag.CODEC.xmap(FluxDeviceConfigComponent::fromTag, FluxDeviceConfigComponent::toTag);

    public long getLimit() {
        // A missing limit reads as 0 here, not as the device's own default.
        return limit.orElse(0L);
    }

    public int getPriority() {
        return priority.orElse(0);
    }

    private static FluxDeviceConfigComponent fromTag(CompoundTag tag) {
        // A tag without networkId gives 0, as CompoundTag.getInt does for missing keys.
        return new FluxDeviceConfigComponent(tag.getInt("networkId"),
                tag.contains("customName") ? Optional.of(tag.getString("customName")) : Optional.empty(),
                tag.contains("limit") ? Optional.of(tag.getLong("limit")) : Optional.empty(),
                tag.contains("priority") ? Optional.of(tag.getInt("priority")) : Optional.empty());
    }

    private CompoundTag toTag() {
        // Empty optionals write no key, and fromTag turns that back into empty optionals.
        CompoundTag tag = new CompoundTag();
        tag.putInt("networkId", networkId);
        customName.ifPresent(name -> tag.putString("customName", name));
        limit.ifPresent(value -> tag.putLong("limit", value));
        priority.ifPresent(value -> tag.putInt("priority", value));
        return tag;
    }
}
