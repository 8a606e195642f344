package tremor.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A packet of the mod that knows how to write itself to a buffer.
 */
public interface TremorPayload {
    /**
     * Writes this packet's contents into buf.
     */
    void write(FriendlyByteBuf buf);
}
