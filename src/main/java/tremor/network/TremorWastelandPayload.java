/*
 * Serialises a snapshot of wasteland state as the tremor:wasteland custom payload: phase, wave
 * timing and geometry, seed, hole position, look, chaos ticks, arrival point, two arrays and a
 * touched value. write and read walk the fields in one fixed order, scalars first, then each array
 * as a VarInt count followed by its elements. Decoding caps those counts, so a sender must keep
 * hillWoke to 64 entries and hillAims to 128 or the receiver rejects the packet.
 */
package tremor.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TremorWastelandPayload(
        int phase,
        long waveStart,
        double originX,
        double originZ,
        double dirX,
        double dirZ,
        double travelled,
        double speed,
        long reportTime,
        long seed,
        double holeX,
        double holeY,
        double holeZ,
        int look,
        int chaosTicks,
        double arriveX,
        double arriveZ,
        long[] hillWoke,
        double[] hillAims,
        long touched
) implements CustomPacketPayload {
    /**
     * Values for look; INACTIVE uses LOOK_CHAOS.
     */
    public static final int LOOK_PLAIN = 0;
    public static final int LOOK_OIL = 1;
    public static final int LOOK_CHAOS = 2;
    /**
     * Phase values in rising order; waving() relies on that order, so any phase of CALM or above
     * counts as waving while NONE does not.
     */
    public static final int NONE = 0;
    public static final int CALM = 1;
    public static final int WAVE = 2;
    public static final int SINKING = 3;
    public static final int CAUGHT = 4;
    /**
     * Phase NONE with -1 in both waveStart and touched; its zero-length arrays encode as two zero
     * counts.
     */
    public static final TremorWastelandPayload INACTIVE =
            new TremorWastelandPayload(0, -1L, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0,
                    0L, 0L, 0.0, 0.0, 0.0, LOOK_CHAOS, 8, 0.5, 0.5, new long[0], new double[0], -1L);
    public static final Type<TremorWastelandPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "wasteland"));
    public static final StreamCodec<FriendlyByteBuf, TremorWastelandPayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorWastelandPayload::write, TremorWastelandPayload::read);

    /**
     * VarInt fields take one to five bytes, and longs and doubles take eight; any change of order
     * here must be mirrored in read.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(phase);
        buf.writeLong(waveStart);
        buf.writeDouble(originX);
        buf.writeDouble(originZ);
        buf.writeDouble(dirX);
        buf.writeDouble(dirZ);
        buf.writeDouble(travelled);
        buf.writeDouble(speed);
        buf.writeLong(reportTime);
        buf.writeLong(seed);
        buf.writeDouble(holeX);
        buf.writeDouble(holeY);
        buf.writeDouble(holeZ);
        buf.writeVarInt(look);
        buf.writeVarInt(chaosTicks);
        buf.writeDouble(arriveX);
        buf.writeDouble(arriveZ);
        buf.writeVarInt(hillWoke.length);
        for (long woke : hillWoke) {
            buf.writeLong(woke);
        }
        buf.writeVarInt(hillAims.length);
        for (double aim : hillAims) {
            buf.writeDouble(aim);
        }
        buf.writeLong(touched);
    }

    private static TremorWastelandPayload read(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads consume the buffer in
        // exactly the order write produced, each landing in its matching record component.
        return new TremorWastelandPayload(
                buf.readVarInt(), buf.readLong(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readLong(), buf.readLong(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt(), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), readLongs(buf), readDoubles(buf), buf.readLong());
    }

    /** A count read off the wire is attacker-controlled: validate it before it sizes an array. */
    private static int count(FriendlyByteBuf buf, int most) {
        int n = buf.readVarInt();
        // Both bounds are inclusive: with most set to 64, a count of 64 decodes, while 65 throws a
        // DecoderException before any array is allocated.
        if (n < 0 || n > most) {
            throw new DecoderException("wasteland payload: " + n + " values");
        }
        return n;
    }

    private static long[] readLongs(FriendlyByteBuf buf) {
        long[] out = new long[count(buf, 64)];
        for (int i = 0; i < out.length; i++) {
            out[i] = buf.readLong();
        }
        return out;
    }

    private static double[] readDoubles(FriendlyByteBuf buf) {
        double[] out = new double[count(buf, 128)];
        for (int i = 0; i < out.length; i++) {
            out[i] = buf.readDouble();
        }
        return out;
    }

    public boolean waving() {
        return phase >= CALM;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
