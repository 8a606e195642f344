/*
 * Network payload of type tremor:debug carrying lines of text. The compact constructor clips every
 * instance, including ones built by read, and the codec writes a count followed by each line with
 * the same length limit.
 */
package tremor.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Debug lines, clipped to MAX_LINES lines of at most MAX_LINE characters each.
 */
public record TremorDebugPayload(List<String> lines) implements CustomPacketPayload {
    public static final Type<TremorDebugPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "debug"));

    public static final StreamCodec<FriendlyByteBuf, TremorDebugPayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, buf) -> p.write(buf),
            TremorDebugPayload::read);

    public static final int MAX_LINES = 32;
    public static final int MAX_LINE = 512;

    /**
     * Keeps at most the first MAX_LINES lines and cuts longer lines; 40 lines give 32, and a
     * 600-character line keeps its first 512. List.copyOf makes the stored list unmodifiable.
     */
    public TremorDebugPayload {
        List<String> kept = new ArrayList<>(Math.min(lines.size(), MAX_LINES));
        for (String line : lines.subList(0, Math.min(lines.size(), MAX_LINES))) {
            kept.add(line.length() > MAX_LINE ? line.substring(0, MAX_LINE) : line);
        }
        lines = List.copyOf(kept);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(lines.size());
        // The count written is at most MAX_LINES, because the constructor has already clipped the
        // list.
        for (String line : lines) buf.writeUtf(line, MAX_LINE);
    }

    private static TremorDebugPayload read(FriendlyByteBuf buf) {
        // The count read is capped at MAX_LINES, so read takes at most 32 strings, each limited to
        // MAX_LINE.
        int count = Math.min(buf.readVarInt(), MAX_LINES);
        List<String> lines = new ArrayList<>(count);
        for (int i = 0; i < count; i++) lines.add(buf.readUtf(MAX_LINE));
        return new TremorDebugPayload(lines);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
