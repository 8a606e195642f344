/*
 * Sends one flag to the client under tremor:ritual, encoded as a single boolean byte with no other
 * fields, so the whole payload body is one byte.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A rite's outcome as one flag: whether it still stands. */
public record TremorRitualPayload(boolean still) implements CustomPacketPayload {

    public static final Type<TremorRitualPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "ritual"));
    public static final StreamCodec<FriendlyByteBuf, TremorRitualPayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> b.writeBoolean(p.still()), b -> new TremorRitualPayload(b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
