/*
 * Network payload of type tremor:depth describing a scene with a start time, visibility, a packed
 * tail field, a position, a play flag, a seed and two longs chase and tunnels. write and read move
 * the ten fields in component order. active tests the start against NO_SCENE, and tailRate pulls a
 * packed value out of the tail field.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A depth scene; a start of {@link #NO_SCENE} marks it inactive.
 */
public record TremorDepthPayload(long start, int visibility, int tail, double x, double y, double z, boolean play,
                                 long seed, long chase, long tunnels)
        implements CustomPacketPayload {
    /**
     * Equals 1 << 16.
     */
    public static final int TAIL_OFF = 65_536;
    public static final long NO_SCENE = Long.MIN_VALUE;

    // The rate is packed into the eight bits of the tail field starting at bit 17.
    public static int tailRate(int tail) {
        // For tail = (5 << 17) | 100 this returns 5; the mask drops any bits above bit 24.
        return (tail >>> 17) & 0xFF;
    }

    /**
     * Uses NO_SCENE as the start, so active() is false, with visibility 48 and chase and tunnels
     * set to -1.
     */
    public static final TremorDepthPayload INACTIVE = new TremorDepthPayload(NO_SCENE, 48, 0, 0, 0, 0, false, 0,
            -1, -1);

    public static final Type<TremorDepthPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "depth"));

    public static final StreamCodec<FriendlyByteBuf, TremorDepthPayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, buf) -> p.write(buf),
            TremorDepthPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeLong(start);
        buf.writeVarInt(visibility);
        // tail is written as a VarInt; values that use the high rate bits take more bytes but
        // round-trip unchanged.
        buf.writeVarInt(tail);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeBoolean(play);
        buf.writeLong(seed);
        buf.writeLong(chase);
        buf.writeLong(tunnels);
    }

    private static TremorDepthPayload read(FriendlyByteBuf buf) {
        return new TremorDepthPayload(buf.readLong(), buf.readVarInt(), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean(), buf.readLong(), buf.readLong(), buf.readLong());
    }

    public boolean active() {
        return start != NO_SCENE;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
