package tremor.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A lair event for the client. The kind tells how the other fields are read.
 */
public record TremorLairPayload(int kind, int id, double x, double y, double z, long seed, float r0, long t0, float r1,
        long t1, int stage, float wet, int flags) implements CustomPacketPayload {

    public static final int STATE = 0;
    public static final int GONE = 1;
    public static final int SINK = 2;
    public static final int RELEASE = 3;
    /** This hole healed: x/y/z is its position, id tells whether it was a vine. */
    public static final int MEND = 5;

    public static final int DIGGING = 1 << 0;
    public static final int WORLD = 1 << 1;
    /** A lair's heart: x/y/z is where it is, seed what built it, and r0 holds its four sizes packed four bits apiece. */
    public static final int HEART = 4;
    public static final int WON = 1 << 3;

    /** A heart packet; t0 carries the win time once won, the next beat otherwise. */
    public static TremorLairPayload heart(int id, int x, int y, int z, long seed, int chambers, int sleepers, int sentries, int caches, int stage, long nextBeat, int period, float front, long grip, int more, long won) {
        // Long.MIN_VALUE means not won; won() gives the same value back for hearts without the WON
        // flag.
        boolean wasWon = won != Long.MIN_VALUE;
        // r0 packs chambers in bits 0–3, sleepers 4–7, sentries 8–11, caches 12–15 and more from
        // 16; a size above 15 spills into the next one. Example: 3, 2, 1, 0 with more 1 gives 3 +
        // 32 + 256 + 65536 = 65827. A float holds whole numbers exactly up to 2^24, so this fits.
        // period rides in r1, grip in t1, front in wet.
        return new TremorLairPayload(HEART, id, x, y, z, seed,
                chambers | sleepers << 4 | sentries << 8 | caches << 12 | more << 16,
                wasWon ? won : nextBeat, period, grip, stage, front, wasWon ? WON | WORLD : WORLD);
    }

    /** When this heart was won, or Long.MIN_VALUE if it was not. */
    public long won() {
        return (flags & WON) != 0 ? t0 : Long.MIN_VALUE;
    }

    /** The two bits packed above the four sizes in r0. */
    public int more() {
        // The cast binds before the shift, so the float becomes an int first, then bits 16–17 are
        // taken.
        return (int) r0 >> 16 & 3;
    }

    public long grip() {
        return t1;
    }

    /** Its four sizes, lowest bits first. */
    public int[] sizes() {
        int kinds = (int) r0;
        return new int[]{kinds & 15, kinds >> 4 & 15, kinds >> 8 & 15, kinds >> 12 & 15};
    }

    /** Close the hole at the given position. */
    public static TremorLairPayload mend(BlockPos around, boolean vine) {
        return new TremorLairPayload(MEND, vine ? 1 : 0, around.getX(), around.getY(), around.getZ(),
                0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** A packet carrying only its kind and id. */
    public static TremorLairPayload of(int kind, int id) {
        return new TremorLairPayload(kind, id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public static final Type<TremorLairPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "lair"));
    public static final StreamCodec<FriendlyByteBuf, TremorLairPayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> {
                // kind, stage and flags go as single bytes and come back signed, so keep them
                // within 0–127.
                b.writeByte(p.kind);
                b.writeVarInt(p.id);
                b.writeDouble(p.x);
                b.writeDouble(p.y);
                b.writeDouble(p.z);
                b.writeLong(p.seed);
                b.writeFloat(p.r0);
                b.writeLong(p.t0);
                b.writeFloat(p.r1);
                b.writeLong(p.t1);
                b.writeByte(p.stage);
                b.writeFloat(p.wet);
                b.writeByte(p.flags);
            },
            b -> new TremorLairPayload(b.readByte(), b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readLong(), b.readFloat(), b.readLong(), b.readFloat(), b.readLong(), b.readByte(), b.readFloat(),
                    b.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
