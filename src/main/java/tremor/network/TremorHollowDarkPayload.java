/*
 * Network payload of type tremor:hollow_dark carrying one float level. The compact constructor
 * clamps it, and read builds through that constructor, so decoded values are clamped too.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TremorHollowDarkPayload(float level) implements CustomPacketPayload {
    public static final Type<TremorHollowDarkPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "hollow_dark"));

    public static final StreamCodec<FriendlyByteBuf, TremorHollowDarkPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    TremorHollowDarkPayload::read);

    public TremorHollowDarkPayload {
        // NaN and infinities become 0; finite values are clamped to 0..1, so 1.7 gives 1 and -0.2
        // gives 0.
        level = Float.isFinite(level) ? Math.max(0.0F, Math.min(1.0F, level)) : 0.0F;
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeFloat(level);
    }

    private static TremorHollowDarkPayload read(FriendlyByteBuf buf) {
        return new TremorHollowDarkPayload(buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
