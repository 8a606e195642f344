/*
 * Carries one player's hunt state from server to client as a single custom packet under the
 * tremor:depth_hunt id. STREAM_CODEC hands encoding to write and decoding to read, and both walk
 * the nineteen components in the same fixed order. NONE is the ready-made idle value, and laid()
 * derives a flag from first.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The state of the hunt this player is in, sent to the client as one packet. */
public record TremorHuntPayload(boolean on, double x, double y, double z, float fx, float fy, float fz, long[] eaten, long lunge,
        double rx, double ry, double rz, float yaw, float first, float wx, float wz, int opening, int pilot, int legs)
        implements CustomPacketPayload {

    /** Nothing of this kind going on. */
    public static final TremorHuntPayload NONE =
            new TremorHuntPayload(false, 0, 0, 0, 1, 0, 0, new long[0], -1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 3);

    public static final Type<TremorHuntPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "depth_hunt"));
    public static final StreamCodec<FriendlyByteBuf, TremorHuntPayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorHuntPayload::write, TremorHuntPayload::read);

    /**
     * The field order here is the wire format. read must take the same types in the same sequence,
     * so adding or moving a component means changing both methods together. The eaten array
     * carries its own length prefix, and the three trailing ints are varints, so small
     * non-negative values take one byte.
     */
    private void write(FriendlyByteBuf b) {
        b.writeBoolean(on);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(fx);
        b.writeFloat(fy);
        b.writeFloat(fz);
        b.writeLongArray(eaten);
        b.writeLong(lunge);
        b.writeDouble(rx);
        b.writeDouble(ry);
        b.writeDouble(rz);
        b.writeFloat(yaw);
        b.writeFloat(first);
        b.writeFloat(wx);
        b.writeFloat(wz);
        b.writeVarInt(opening);
        b.writeVarInt(pilot);
        b.writeVarInt(legs);
    }
    private static TremorHuntPayload read(FriendlyByteBuf b) {
        return new TremorHuntPayload(b.readBoolean(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(),
                b.readFloat(), b.readFloat(), b.readLongArray(), b.readLong(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readVarInt(),
                b.readVarInt(), b.readVarInt());
    }

    /** Whether the first mark is down at all. */
    public boolean laid() {
        // NONE sets first to 0, so laid() is false for it. Any positive first, such as 0.5, counts
        // as laid, while zero or a negative value does not.
        return first > 0f;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
