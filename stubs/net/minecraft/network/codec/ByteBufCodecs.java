// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.ByteBufCodecs: the codecs the mod uses.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public interface ByteBufCodecs {

    StreamCodec<ByteBuf, Integer> INT = StreamCodec.ofMember((value, buffer) -> buffer.writeInt(value), ByteBuf::readInt);

    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.ofMember((tag, buffer) -> {
        try {
            // Writes only the compound's entries, without the leading type byte the game's network
            // NBT starts with.
            tag.write(new ByteBufOutputStream(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }, buffer -> {
        try {
            return CompoundTag.read(new ByteBufInputStream(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.ofMember((value, buffer) -> {
            buffer.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buffer, v));
        }, buffer -> buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty());
    }
}
