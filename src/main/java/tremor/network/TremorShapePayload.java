/*
 * Carries one bump's shape from server to client as a var-int instance followed by nine doubles.
 * The codec is built from the record's own write and read methods.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import tremor.core.shape.BumpParams;

/** The shape of one bump, keyed by the same instance as its {@link TremorStatePayload}s. */
public record TremorShapePayload(int instance, BumpParams shape) implements CustomPacketPayload {

    public static final Type<TremorShapePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "shape"));
    public static final StreamCodec<FriendlyByteBuf, TremorShapePayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorShapePayload::write, TremorShapePayload::read);

    /** The instance, then the nine numbers of the shape in the record's order. */
    private void write(FriendlyByteBuf b) {
        b.writeVarInt(instance);
        b.writeDouble(shape.amplitude());
        b.writeDouble(shape.sigmaFront());
        b.writeDouble(shape.sigmaBack());
        b.writeDouble(shape.sigmaSide());
        b.writeDouble(shape.trailLag());
        b.writeDouble(shape.trailSigma());
        b.writeDouble(shape.trailDepth());
        b.writeDouble(shape.jitter());
        b.writeDouble(shape.ragged());
    }

    private static TremorShapePayload read(FriendlyByteBuf b) {
        // All nine values are doubles, so reads out of step with write would not fail but would
        // put each number into the wrong field; these reads follow the BumpParams constructor
        // order, evaluated left to right.
        return new TremorShapePayload(b.readVarInt(), new BumpParams(b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
