// Stand-in for DataFixerUpper's com.mojang.serialization.Codec. Instead of DynamicOps, a value is
// saved as a plain Java value (a number, a boolean or a tag); xmap maps a codec to another type.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {

    Codec<Boolean> BOOL = Codec.<Boolean>identity();
    Codec<Long> LONG = Codec.<Long>identity();

    /** The value in the form it is saved in. */
    Object encode(A value);

    /** The value read back from its saved form. */
    A decode(Object saved);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public Object encode(S value) {
                return self.encode(from.apply(value));
            }

            @Override
            public S decode(Object saved) {
                return to.apply(self.decode(saved));
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <A> Codec<A> identity() {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                return value;
            }

            @Override
            public A decode(Object saved) {
                return (A) saved;
            }
        };
    }
}
