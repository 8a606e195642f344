// Stand-in for NeoForge's NetworkRegistry: the registered payloads; a payload sent is encoded into a netty buffer,
// decoded again and handed to the receiving side's handler in the same process.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {
    }

    private static final Map<ResourceLocation, Entry> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Entry> TO_SERVER = new HashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        (toClient ? TO_CLIENT : TO_SERVER).put(type.id(), new Entry(codec, handler));
    }

    /** Sends a payload across: encoded, decoded and handled as by the receiving side, with that side's player. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(CustomPacketPayload payload, boolean toClient, Player receiverSidePlayer) {
        Entry e = (toClient ? TO_CLIENT : TO_SERVER).get(payload.type().id());
        if (e == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to the "
                    + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.GLOBAL);
        StreamCodec codec = e.codec();
        codec.encode(buf, payload);
        CustomPacketPayload received = (CustomPacketPayload) codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        // The handler runs at once on the sending thread, and its context offers only the player.
        // NeoForge's context also offers enqueueWork and reply.
        IPayloadContext context = () -> receiverSidePlayer;
        ((IPayloadHandler) e.handler()).handle(received, context);
    }
}
