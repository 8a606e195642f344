package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Fades the whole screen into the colour rgb at the given opacity (dark) or back out of it, over
 * fadeTicks.
 */
public record TremorBlackoutPayload(boolean dark, int fadeTicks, int rgb, float opacity)
        implements CustomPacketPayload {

    public static final Type<TremorBlackoutPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "blackout"));
    public static final StreamCodec<FriendlyByteBuf, TremorBlackoutPayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorBlackoutPayload::write, TremorBlackoutPayload::read);

    /** Plain black, fully opaque. */
    public TremorBlackoutPayload(boolean dark, int fadeTicks) {
        this(dark, fadeTicks, 0x000000, 1.0F);
    }

    /** The colour goes as a fixed four-byte int; the reader takes the fields in this order. */
    private void write(FriendlyByteBuf b) {
        b.writeBoolean(dark);
        b.writeVarInt(fadeTicks);
        b.writeInt(rgb);
        b.writeFloat(opacity);
    }

    private static TremorBlackoutPayload read(FriendlyByteBuf b) {
        return new TremorBlackoutPayload(b.readBoolean(), b.readVarInt(), b.readInt(), b.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
