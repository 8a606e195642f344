/*
 * Network payload of type tremor:belly_stain carrying an id, a position, two long times, a recede
 * length in ticks and a float hold. The codec writes and reads the eight fields in component
 * order.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TremorBellyStainPayload(int id, double x, double y, double z, long start, long recede, int recedeTicks,
        float hold) implements CustomPacketPayload {
    public static final Type<TremorBellyStainPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "belly_stain"));

    /**
     * id and recedeTicks go out as VarInts, start and recede as full longs; both lambdas must keep
     * this exact order and these widths to stay in step.
     */
    public static final StreamCodec<FriendlyByteBuf, TremorBellyStainPayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, buf) -> {
                buf.writeVarInt(p.id);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeLong(p.start);
                buf.writeLong(p.recede);
                buf.writeVarInt(p.recedeTicks);
                buf.writeFloat(p.hold);
            },
            buf -> new TremorBellyStainPayload(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readLong(), buf.readLong(), buf.readVarInt(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
