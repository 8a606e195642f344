/*
 * Serialises one membrane wall for the client under tremor:membrane. write emits the fixed fields
 * and then each cut as a triple of cut value, cut time and heal time. read mirrors that order and
 * bounds the sizes it accepts before allocating arrays. The three cut arrays are parallel: entry k
 * of cuts, cutAts and healAts describes the same cut.
 */
package tremor.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** One membrane wall, the whole of it: where it stands, the grid of its cells, its dent, and every cut on it with when it was made and when it heals. */
public record TremorMembranePayload(int id, boolean gone, BlockPos corner, boolean alongX, int wide, int high,
        long cells, long seed, int look, long born, float tornAt, float dentU, float dentV,
        float dentAt, int dentPush, int[] cuts, float[] cutAts, float[] healAts) implements CustomPacketPayload {

    /**
     * This is the upper bound read applies to wide and high. Together with the per-cell limit, it
     * caps a decoded cut list at 8 * 8 * 256 = 16384 entries.
     */
    private static final int MAX_SIDE = 8;

    public static final Type<TremorMembranePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "membrane"));
    public static final StreamCodec<FriendlyByteBuf, TremorMembranePayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorMembranePayload::write, TremorMembranePayload::read);

    private void write(FriendlyByteBuf b) {
        b.writeVarInt(id);
        b.writeBoolean(gone);
        b.writeBlockPos(corner);
        b.writeBoolean(alongX);
        // wide, high, look and dentPush go out as single bytes, so only their low eight bits
        // survive the trip.
        b.writeByte(wide);
        b.writeByte(high);
        b.writeLong(cells);
        b.writeLong(seed);
        b.writeByte(look);
        b.writeVarLong(born);
        b.writeFloat(tornAt);
        b.writeFloat(dentU);
        b.writeFloat(dentV);
        b.writeFloat(dentAt);
        b.writeByte(dentPush);
        // Only cuts.length is sent as the count, so cutAts and healAts must be at least as long,
        // or the loop throws.
        b.writeVarInt(cuts.length);
        for (int k = 0; k < cuts.length; k++) {
            b.writeVarInt(cuts[k]);
            b.writeFloat(cutAts[k]);
            b.writeFloat(healAts[k]);
        }
    }

    private static TremorMembranePayload read(FriendlyByteBuf b) {
        int id = b.readVarInt();
        boolean gone = b.readBoolean();
        BlockPos corner = b.readBlockPos();
        boolean alongX = b.readBoolean();
        // readByte is signed, so a byte written from a value above 127 arrives negative and is
        // raised to 1. A value of 0 is also raised to 1, and anything above 8 is cut to 8.
        int wide = Math.max(1, Math.min(MAX_SIDE, b.readByte()));
        int high = Math.max(1, Math.min(MAX_SIDE, b.readByte()));
        long cells = b.readLong();
        long seed = b.readLong();
        int look = b.readByte();
        long born = b.readVarLong();
        float tornAt = b.readFloat();
        float dentU = b.readFloat();
        float dentV = b.readFloat();
        float dentAt = b.readFloat();
        int dentPush = b.readByte();
        // at most 256 cuts per cell of the grid
        int count = Math.max(0, Math.min(wide * high * 256, b.readVarInt()));
        int[] cuts = new int[count];
        float[] cutAts = new float[count];
        float[] healAts = new float[count];
        for (int k = 0; k < count; k++) {
            cuts[k] = b.readVarInt();
            cutAts[k] = b.readFloat();
            healAts[k] = b.readFloat();
        }
        return new TremorMembranePayload(id, gone, corner, alongX, wide, high, cells, seed, look, born, tornAt,
                dentU, dentV, dentAt, dentPush, cuts, cutAts, healAts);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
