/*
 * Network payload of type tremor:belly carrying a phase, a position and a time. The codec writes
 * the phase as a VarInt, then three doubles and a long, and reads them back in that same order.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Phase is one of NONE, SHORE or RISE.
public record TremorBellyPayload(int phase, double x, double y, double z, long time) implements CustomPacketPayload {
    public static final int NONE = 0;
    public static final int SHORE = 1;
    public static final int RISE = 2;

    /**
     * Shared payload with phase NONE and every other field zero.
     */
    public static final TremorBellyPayload INACTIVE = new TremorBellyPayload(NONE, 0, 0, 0, 0);

    public static final Type<TremorBellyPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "belly"));

    /**
     * Writer and reader must list the fields in the same order; moving one on either side alone
     * would misread every later field.
     */
    public static final StreamCodec<FriendlyByteBuf, TremorBellyPayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, buf) -> {
                buf.writeVarInt(p.phase);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeLong(p.time);
            },
            buf -> new TremorBellyPayload(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
