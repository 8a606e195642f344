/*
 * Carries the oil state the client draws, under tremor:depth_oil. write and read handle the
 * sixteen components in one matching order, two of them length-prefixed long arrays. withPartsOf
 * builds a copy whose body and stains come from another payload, and NONE is the idle value.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The state of the oil for the client to draw. */
public record TremorOilPayload(boolean on, double x, double y, double z, boolean inRock, boolean uv, boolean held,
        float charge, long collapse, long[] body, boolean pilot, long[] stains, boolean slow, long searAt, float falter,
        boolean same) implements CustomPacketPayload {

    /** This payload with the body and stains taken from the given one, no longer marked the same. */
    public TremorOilPayload withPartsOf(TremorOilPayload last) {
        // The new record holds the same array objects as last, not copies, so later changes to
        // them show up in both payloads. same is forced to false whatever either payload held.
        return new TremorOilPayload(on, x, y, z, inRock, uv, held, charge, collapse,
                last.body, pilot, last.stains, slow, searAt, falter, false);
    }

    /** Nothing of this kind going on. */
    public static final TremorOilPayload NONE =
            new TremorOilPayload(false, 0, 0, 0, false, false, false, 1f, -1, new long[0], false, new long[0], false, Long.MIN_VALUE, 0f, false);

    public static final Type<TremorOilPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "depth_oil"));
    public static final StreamCodec<FriendlyByteBuf, TremorOilPayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorOilPayload::write, TremorOilPayload::read);

    /**
     * The order here is the wire format, and read must take the same types in the same sequence.
     * Each boolean takes a whole byte, and collapse and searAt are fixed eight-byte longs, so
     * NONE's -1 and Long.MIN_VALUE cost no more than any other value.
     */
    private void write(FriendlyByteBuf b) {
        b.writeBoolean(on);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeBoolean(inRock);
        b.writeBoolean(uv);
        b.writeBoolean(held);
        b.writeFloat(charge);
        b.writeLong(collapse);
        b.writeLongArray(body);
        b.writeBoolean(pilot);
        b.writeLongArray(stains);
        b.writeBoolean(slow);
        b.writeLong(searAt);
        b.writeFloat(falter);
        b.writeBoolean(same);
    }

    private static TremorOilPayload read(FriendlyByteBuf b) {
        return new TremorOilPayload(b.readBoolean(), b.readDouble(), b.readDouble(), b.readDouble(), b.readBoolean(),
                b.readBoolean(), b.readBoolean(), b.readFloat(), b.readLong(), b.readLongArray(), b.readBoolean(),
                b.readLongArray(), b.readBoolean(), b.readLong(), b.readFloat(), b.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
