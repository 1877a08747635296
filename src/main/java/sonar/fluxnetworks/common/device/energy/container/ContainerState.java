package sonar.fluxnetworks.common.device.energy.container;

import javax.annotation.Nonnull;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A snapshot of an energy container, kept as a tag: the number itself under {@code big_number},
 * or a flat digit array with its layer sizes.
 */
public final class ContainerState {

    public static final StreamCodec<ByteBuf, ContainerState> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, ContainerState::toTag, ContainerState::new);

    @Nonnull
    private final CompoundTag mTag;

    public ContainerState(@Nonnull CompoundTag tag) {
        mTag = tag.copy();
    }

    @Nonnull
    public static ContainerState fromTag(@Nonnull CompoundTag tag) {
        return new ContainerState(tag);
    }

    @Nonnull
    public CompoundTag toTag() {
        return mTag.copy();
    }

    public long[] digits() {
        return mTag.getLongArray("digits");
    }

    public int M() {
        return mTag.getInt("M");
    }

    public int K() {
        return mTag.getInt("K");
    }

    public int maxCounter() {
        return mTag.getInt("maxCounter");
    }

    public int towerHeight() {
        return mTag.getInt("towerHeight");
    }
}
