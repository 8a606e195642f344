/*
 * Sends the sleuths near a player, and the ids that have left, under tremor:sleuth. Both id lists
 * go as differences from the previous id. Each point goes as three values relative to the integer
 * base x, y, z. All of these pass through Compact before being written as varints, and read
 * reverses each step and checks every count against the bytes left. points holds three doubles per
 * id, in the same order as ids.
 */
package tremor.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The sleuths near this player and their points, plus the ids that are gone. Ids are sent as deltas and points as steps from x/y/z. */
public record TremorSleuthPayload(long gameTime, int x, int y, int z, int[] ids, double[] points, int[] gone)
        implements CustomPacketPayload {

    public static final Type<TremorSleuthPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "sleuth"));
    public static final StreamCodec<FriendlyByteBuf, TremorSleuthPayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorSleuthPayload::write, TremorSleuthPayload::read);

    private void write(FriendlyByteBuf b) {
        b.writeVarLong(gameTime);
        b.writeVarInt(Compact.zig(x));
        b.writeVarInt(Compact.zig(y));
        b.writeVarInt(Compact.zig(z));
        b.writeVarInt(ids.length);
        // Delta coding turns ids {5, 9, 12} into 5, 4, 3, and read rebuilds them by running sums.
        // points must have at least 3 * ids.length entries, or the loop throws.
        int last = 0;
        for (int i = 0; i < ids.length; i++) {
            b.writeVarInt(Compact.zig(ids[i] - last));
            last = ids[i];
            b.writeVarInt(Compact.zig(Compact.steps(points[3 * i], x)));
            b.writeVarInt(Compact.zig(Compact.steps(points[3 * i + 1], y)));
            b.writeVarInt(Compact.zig(Compact.steps(points[3 * i + 2], z)));
        }
        b.writeVarInt(gone.length);
        // The gone list restarts its deltas from zero, so it is coded independently of ids.
        last = 0;
        for (int id : gone) {
            b.writeVarInt(Compact.zig(id - last));
            last = id;
        }
    }

    private static TremorSleuthPayload read(FriendlyByteBuf b) {
        long gameTime = b.readVarLong();
        int x = Compact.unzig(b.readVarInt());
        int y = Compact.unzig(b.readVarInt());
        int z = Compact.unzig(b.readVarInt());
        // The array length comes only through count, which checks it before the array is created.
        int[] ids = new int[count(b)];
        double[] points = new double[ids.length * 3];
        int last = 0;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = last += Compact.unzig(b.readVarInt());
            points[3 * i] = Compact.point(Compact.unzig(b.readVarInt()), x);
            points[3 * i + 1] = Compact.point(Compact.unzig(b.readVarInt()), y);
            points[3 * i + 2] = Compact.point(Compact.unzig(b.readVarInt()), z);
        }
        int[] gone = new int[count(b)];
        last = 0;
        for (int i = 0; i < gone.length; i++) gone[i] = last += Compact.unzig(b.readVarInt());
        return new TremorSleuthPayload(gameTime, x, y, z, ids, points, gone);
    }

    /** A count from the network, checked against the bytes left before an array is made for it. */
    private static int count(FriendlyByteBuf b) {
        // Every encoded element needs at least one byte, so a count above readableBytes cannot be
        // met and is rejected before any array is built. A negative count is rejected the same
        // way.
        int n = b.readVarInt();
        if (n < 0 || n > b.readableBytes())
            throw new DecoderException("A sleuths' word tells " + n + " of them in " + b.readableBytes() + " bytes");
        return n;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
