// Stand-in for DataFixerUpper's Codec: encodes a value into any data format.
package com.mojang.serialization;

@FunctionalInterface
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
