/*
 * Holds a CompoundTag of stored energy as a value that can go through data codecs and network
 * streams. The tag is copied when the record is built and on each read, so no caller shares the
 * held tag. containerState accepts either a tag that already has a big_number entry or a bare
 * number tag with a coefficient entry.
 */
package sonar.fluxnetworks.common.data;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

public record SymbolEnergyComponent(CompoundTag data) {

    public SymbolEnergyComponent {
        data = data == null ? new CompoundTag() : data.copy();
    }

    public static final Codec<SymbolEnergyComponent> CODEC =
            CompoundTag.CODEC.xmap(SymbolEnergyComponent::new, SymbolEnergyComponent::data);

    public static final StreamCodec<ByteBuf, SymbolEnergyComponent> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG,
                    SymbolEnergyComponent::data,
                    SymbolEnergyComponent::new
            );

    public static SymbolEnergyComponent of(BigNumber energy) {
        return new SymbolEnergyComponent(energy.toContainerState().toTag());
    }

    public CompoundTag data() {
        return data.copy();
    }

    public CompoundTag tag() {
        return data.copy();
    }

    public ContainerState containerState() {
        if (data.contains("big_number")) {
            return ContainerState.fromTag(data);
        }
        // A bare number tag, recognized by its coefficient key, is nested under big_number so
        // ContainerState.fromTag sees the wrapped layout.
        if (data.contains("coefficient")) {
            var wrapper = new CompoundTag();
            wrapper.put("big_number", data.copy());
            return ContainerState.fromTag(wrapper);
        }
        return ContainerState.fromTag(data);
    }
}
