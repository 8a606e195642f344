/*
 * Network payload of type tremor:cache_pull carrying an active flag, a block position, a face
 * index, a seed and the current stage with its start time and an autopilot flag. write and read
 * handle the fields in the same order, and only read wraps the face index.
 */
package tremor.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TremorCachePullPayload(boolean active, BlockPos pos, int face,
                                     long seed, int stage, long stageStart,
                                     boolean autopilot)
        implements CustomPacketPayload {
    public static final Type<TremorCachePullPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "cache_pull"));

    public static final StreamCodec<FriendlyByteBuf, TremorCachePullPayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, buf) -> p.write(buf),
            TremorCachePullPayload::read);

    /**
     * Field order here must match read exactly; stageStart uses a VarLong here and must be read as
     * one.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.writeBlockPos(pos);
        buf.writeVarInt(face);
        buf.writeLong(seed);
        buf.writeVarInt(stage);
        buf.writeVarLong(stageStart);
        buf.writeBoolean(autopilot);
    }

    // The face index is wrapped into the six directions.
    private static TremorCachePullPayload read(FriendlyByteBuf buf) {
        // floorMod keeps the face in 0..5 even for out-of-range input: -1 becomes 5 and 7 becomes
        // 1. The value is written unchanged, so the wrap takes effect only on the receiving side.
        return new TremorCachePullPayload(buf.readBoolean(), buf.readBlockPos(),
                Math.floorMod(buf.readVarInt(), 6), buf.readLong(), buf.readVarInt(),
                buf.readVarLong(), buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
