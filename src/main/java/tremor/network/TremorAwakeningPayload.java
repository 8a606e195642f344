package tremor.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import tremor.core.math.Vec3;

/**
 * An awakening as the client sees it: whether it is an ambush, the phase it is in, the player it
 * targets and its focus, the point the ground gives way around.
 */
public record TremorAwakeningPayload(boolean ambush, Phase phase, UUID target, Vec3 focus)
        implements CustomPacketPayload {

    /** The phases in the order they run. */
    public enum Phase {
        BUILDUP,
        EMERGING,
        SWALLOWING,
        OVER
    }

    public static final Type<TremorAwakeningPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "awakening"));
    public static final StreamCodec<FriendlyByteBuf, TremorAwakeningPayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorAwakeningPayload::write, TremorAwakeningPayload::read);

    /** The phase goes as its index, the target as two longs; read takes them in this order. */
    private void write(FriendlyByteBuf b) {
        b.writeBoolean(ambush);
        b.writeEnum(phase);
        b.writeUUID(target);
        b.writeDouble(focus.x());
        b.writeDouble(focus.y());
        b.writeDouble(focus.z());
    }

    private static TremorAwakeningPayload read(FriendlyByteBuf b) {
        return new TremorAwakeningPayload(b.readBoolean(), b.readEnum(Phase.class), b.readUUID(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
