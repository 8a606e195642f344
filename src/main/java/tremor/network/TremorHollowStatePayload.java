package tremor.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import tremor.core.math.Vec3;

/**
 * The hollow event this player is in: its id, the hearts (nodes) still beating, the beat's period
 * in ticks, the box around center that holds it, and how far the player has sunk into the floor.
 */
public record TremorHollowStatePayload(int event, List<BlockPos> nodes, int beatTicks, double boxRadius,
        Vec3 center, double sink) implements CustomPacketPayload {

    public static final Type<TremorHollowStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "hollow_state"));
    public static final StreamCodec<FriendlyByteBuf, TremorHollowStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorHollowStatePayload::write, TremorHollowStatePayload::read);

    /** The nodes go as their count and then each position; read takes the fields in this order. */
    private void write(FriendlyByteBuf b) {
        b.writeVarInt(event);
        b.writeVarInt(nodes.size());
        for (BlockPos node : nodes) b.writeBlockPos(node);
        b.writeVarInt(beatTicks);
        b.writeDouble(boxRadius);
        b.writeDouble(center.x());
        b.writeDouble(center.y());
        b.writeDouble(center.z());
        b.writeDouble(sink);
    }

    private static TremorHollowStatePayload read(FriendlyByteBuf b) {
        int event = b.readVarInt();
        int count = b.readVarInt();
        List<BlockPos> nodes = new ArrayList<>();
        for (int i = 0; i < count; i++) nodes.add(b.readBlockPos());
        return new TremorHollowStatePayload(event, nodes, b.readVarInt(), b.readDouble(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
