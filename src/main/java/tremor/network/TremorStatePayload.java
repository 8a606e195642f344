package tremor.network;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;

/**
 * Where one bump is and how it moves, keyed by its instance; its shape comes once in a
 * {@link TremorShapePayload}. A payload that is not present tells the client to drop the bump.
 * rippleTicks is the age of the running ripple in ticks, 0xFFFF for none; rippleOrigin is where that
 * ripple spreads from, or null for the bump's own position.
 */
public record TremorStatePayload(int instance, boolean present, long gameTime, Vec3 position, Vec3 normal,
        Vec3 forward, Vec3 velocity, float amplitude, float phase, Stage stage, int rippleTicks, float lurk,
        @Nullable Vec3 rippleOrigin) implements CustomPacketPayload {

    public static final Type<TremorStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "state"));
    public static final StreamCodec<FriendlyByteBuf, TremorStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorStatePayload::write, TremorStatePayload::read);

    /** The bump of this instance is gone as of gameTime. */
    public static TremorStatePayload absent(int instance, long gameTime) {
        return new TremorStatePayload(instance, false, gameTime, Vec3.ZERO, Vec3.UNIT_Y, Vec3.UNIT_X, Vec3.ZERO,
                0f, 0f, Stage.DORMANT, 0xFFFF, 0f, null);
    }

    /**
     * read takes the fields in this order. rippleTicks goes as two bytes and reads back unsigned,
     * so it must stay within 0..0xFFFF; rippleOrigin goes behind a flag telling whether it is there.
     */
    private void write(FriendlyByteBuf b) {
        b.writeVarInt(instance);
        b.writeBoolean(present);
        b.writeLong(gameTime);
        vec(b, position);
        vec(b, normal);
        vec(b, forward);
        vec(b, velocity);
        b.writeFloat(amplitude);
        b.writeFloat(phase);
        b.writeEnum(stage);
        b.writeShort(rippleTicks);
        b.writeFloat(lurk);
        b.writeBoolean(rippleOrigin != null);
        if (rippleOrigin != null) vec(b, rippleOrigin);
    }

    /**
     * Java evaluates constructor arguments left to right, so these reads follow write's order.
     */
    private static TremorStatePayload read(FriendlyByteBuf b) {
        return new TremorStatePayload(b.readVarInt(), b.readBoolean(), b.readLong(), vec(b), vec(b), vec(b), vec(b),
                b.readFloat(), b.readFloat(), b.readEnum(Stage.class), b.readUnsignedShort(), b.readFloat(),
                b.readBoolean() ? vec(b) : null);
    }

    private static void vec(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x());
        b.writeDouble(v.y());
        b.writeDouble(v.z());
    }

    private static Vec3 vec(FriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
