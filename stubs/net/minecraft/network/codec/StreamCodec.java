// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamCodec: writes a value to a
// buffer and reads it back.
package net.minecraft.network.codec;

import java.util.function.Function;

/**
 * Offers only two of the game's codec factories: ofMember and a composite with one field; ofMember
 * swaps the encoder's arguments to buffer, value.
 */
public interface StreamCodec<B, V> extends StreamDecoder<B, V> {

    void encode(B buffer, V value);

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, V value) {
                encoder.encode(value, buffer);
            }

            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }
        };
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                 Function<T1, C> factory) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, getter1.apply(value));
            }

            @Override
            public C decode(B buffer) {
                return factory.apply(codec1.decode(buffer));
            }
        };
    }
}
