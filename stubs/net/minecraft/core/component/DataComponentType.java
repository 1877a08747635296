// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentType: a typed key of an item's data,
// with the codecs it is saved and sent with.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {

        @Nullable
        private Codec<T> codec;
        @Nullable
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() {
            if (codec == null && streamCodec == null) {
                throw new IllegalStateException("Missing Codec for component");
            }
            // Given only a persistent codec, the type keeps a null stream codec in this stub; the
            // game derives the network codec from the persistent one.
            return new SimpleType<>(codec, streamCodec);
        }

        record SimpleType<T>(@Nullable Codec<T> codec, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec)
                implements DataComponentType<T> {

            @Override
            public boolean equals(Object o) {
                return this == o;
            }

            @Override
            public int hashCode() {
                return System.identityHashCode(this);
            }
        }
    }
}
