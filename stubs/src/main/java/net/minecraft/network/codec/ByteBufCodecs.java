// Stand-in for Minecraft's ByteBufCodecs: the plain codecs over a netty buffer that the mod uses.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, v) -> new FriendlyByteBuf(buf).writeVarInt(v),
            buf -> new FriendlyByteBuf(buf).readVarInt());

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) {
                throw new io.netty.handler.codec.EncoderException("List of " + list.size() + " is over " + maxSize);
            }
            new FriendlyByteBuf(buf).writeVarInt(list.size());
            for (V v : list) {
                codec.encode(buf, v);
            }
        }, buf -> {
            int n = new FriendlyByteBuf(buf).readVarInt();
            if (n > maxSize) {
                throw new DecoderException(n + " elements exceeded max size of: " + maxSize);
            }
            // Capacity is the read count itself, unlike Minecraft, which caps the first allocation
            // at 65536.
            List<V> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                out.add(codec.decode(buf));
            }
            return out;
        });
    }
}
