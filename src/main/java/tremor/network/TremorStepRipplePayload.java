package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import tremor.core.math.Vec3;

/**
 * A ripple spreading over the ground from position, started at gameTime. source tells what made
 * it (a thumper's strike is ThumperBlock.THUMP_RING).
 */
public record TremorStepRipplePayload(int source, Vec3 position, long gameTime, float strength)
        implements CustomPacketPayload {

    public static final Type<TremorStepRipplePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "step_ripple"));
    public static final StreamCodec<FriendlyByteBuf, TremorStepRipplePayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorStepRipplePayload::write, TremorStepRipplePayload::read);

    /** read takes the fields in this order; the position goes as three full doubles. */
    private void write(FriendlyByteBuf b) {
        b.writeVarInt(source);
        b.writeDouble(position.x());
        b.writeDouble(position.y());
        b.writeDouble(position.z());
        b.writeLong(gameTime);
        b.writeFloat(strength);
    }

    private static TremorStepRipplePayload read(FriendlyByteBuf b) {
        return new TremorStepRipplePayload(b.readVarInt(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readLong(), b.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
