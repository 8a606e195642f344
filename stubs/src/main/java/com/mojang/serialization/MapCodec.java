// Stand-in for DataFixerUpper's MapCodec: here only a maker of the value it codes, for block codecs.
package com.mojang.serialization;

import java.util.function.Supplier;

public final class MapCodec<A> {
    private final Supplier<A> maker;

    private MapCodec(Supplier<A> maker) {
        this.maker = maker;
    }

    public static <A> MapCodec<A> unit(Supplier<A> maker) {
        return new MapCodec<>(maker);
    }

    public A make() {
        return maker.get();
    }
}
