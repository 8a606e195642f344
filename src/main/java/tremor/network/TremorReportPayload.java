/*
 * Sends a text report under tremor:report, limited to MAX characters when built, when written and
 * when read.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A written report, cut to at most MAX characters. */
public record TremorReportPayload(String text) implements CustomPacketPayload {

    public static final Type<TremorReportPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "report"));
    public static final StreamCodec<FriendlyByteBuf, TremorReportPayload> STREAM_CODEC =
            StreamCodec.ofMember(TremorReportPayload::write, TremorReportPayload::read);

    /** The longest report text that is kept and sent. */
    public static final int MAX = 30_000;

    /**
     * Truncating here means write never meets a string longer than MAX characters, so the
     * character-length check in writeUtf does not throw on long input. A 30,005-character text
     * keeps its first 30,000. A null text fails at length().
     */
    public TremorReportPayload {
        text = text.length() > MAX ? text.substring(0, MAX) : text;
    }

    private void write(FriendlyByteBuf b) {
        b.writeUtf(text, MAX);
    }

    private static TremorReportPayload read(FriendlyByteBuf b) {
        return new TremorReportPayload(b.readUtf(MAX));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
