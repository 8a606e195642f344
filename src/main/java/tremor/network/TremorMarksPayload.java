/*
 * Sends two mark counts to the client under tremor:marks, each written as a varint.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Two mark counts for this player, never below zero. */
public record TremorMarksPayload(int before, int after) implements CustomPacketPayload {

    public static final Type<TremorMarksPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "marks"));
    public static final StreamCodec<FriendlyByteBuf, TremorMarksPayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorMarksPayload::write, TremorMarksPayload::read);

    /**
     * The clamp in the compact constructor runs both when a payload is built and when read decodes
     * one, so (-3, 7) becomes (0, 7). Keeping the values non-negative also keeps each varint
     * short, since a negative int always takes five bytes.
     */
    public TremorMarksPayload {
        before = Math.max(0, before);
        after = Math.max(0, after);
    }

    private void write(FriendlyByteBuf b) {
        b.writeVarInt(before);
        b.writeVarInt(after);
    }

    private static TremorMarksPayload read(FriendlyByteBuf b) {
        return new TremorMarksPayload(b.readVarInt(), b.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
