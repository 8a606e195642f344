/*
 * Network payload of type tremor:hollow_draught carrying an event number and a list of block
 * positions. A composite codec writes the event as a VarInt and then the positions.
 */
package tremor.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** An event with up to 16 cell positions. */
public record TremorHollowDraughtPayload(
        int event,
        List<BlockPos> cells) implements CustomPacketPayload {
    public static final Type<TremorHollowDraughtPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "hollow_draught"));

    /**
     * list(16) caps the list at 16 entries; a longer list is rejected by the list codec rather
     * than cut down.
     */
    public static final StreamCodec<ByteBuf, TremorHollowDraughtPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TremorHollowDraughtPayload::event,
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(16)), TremorHollowDraughtPayload::cells,
                    TremorHollowDraughtPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
