/*
 * Network payload of type tremor:cue made of an operation code, a cue number, a position, volume,
 * pitch and one integer argument. write and read move the fields in component order.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TremorCuePayload(int op, int cue, double x, double y, double z, float volume, float pitch, int arg)
        implements CustomPacketPayload {
    /**
     * Operation codes 0 to 6 for the op field.
     */
    public static final int AT = 0;
    public static final int OWN = 1;
    public static final int PICK = 2;
    public static final int TRIM = 3;
    public static final int TRY = 4;
    public static final int HUSH = 5;
    public static final int LIST = 6;

    public static final Type<TremorCuePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "cue"));

    public static final StreamCodec<FriendlyByteBuf, TremorCuePayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, buf) -> p.write(buf),
            TremorCuePayload::read);

    private void write(FriendlyByteBuf buf) {
        // op goes out as a single byte; readByte returns it signed, so only values from -128 to
        // 127 survive the trip unchanged, which covers the codes 0 to 6.
        buf.writeByte(op);
        buf.writeVarInt(cue);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(volume);
        buf.writeFloat(pitch);
        buf.writeVarInt(arg);
    }

    private static TremorCuePayload read(FriendlyByteBuf buf) {
        return new TremorCuePayload(buf.readByte(), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
