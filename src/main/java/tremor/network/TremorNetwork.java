/*
 * Wires the mod's custom payloads into NeoForge's networking when the payload registration event
 * fires. The three server-bound payloads are handled inline, and each hands the sending player to
 * Depth or Membranes. Each client-bound payload goes through toClient, which asks its supplier for
 * a handler only on a physical client. That handler is an overload of Client.accept, which
 * forwards the payload to one client-side class. Client classes are named only inside Client,
 * while the codecs, which both sides need, are registered everywhere.
 */
package tremor.network;

import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import tremor.client.ClientBlackout;
import tremor.client.ClientTremor;
import tremor.client.DebugProbeHud;
import tremor.client.MarksCounter;
import tremor.client.ProbeReport;
import tremor.client.awakening.ClientAwakening;
import tremor.client.awakening.ThumpRing;
import tremor.client.depth.DepthClient;
import tremor.client.hollow.CachePullClient;
import tremor.client.hollow.ClientHollow;
import tremor.client.hollow.HollowDraught;
import tremor.client.hollow.HollowHush;
import tremor.client.hollow.cut.MembraneClient;
import tremor.client.lair.LairClient;
import tremor.client.lair.ShaftBlots;
import tremor.client.render.MirageRenderer;
import tremor.client.render.SleuthRenderer;
import tremor.client.sound.TrialSounds;
import tremor.client.wasteland.BellyEndingClient;
import tremor.client.wasteland.BellyStainPaint;
import tremor.client.wasteland.WastelandGround;
import tremor.depth.Depth;
import tremor.hollow.cut.Membranes;

/**
 * Registers every payload of the mod with its codec and the handler on the side that receives it.
 */
public final class TremorNetwork {
    /** Client and server must carry the same version, or the connection is refused. */
    private static final String VERSION = "1";

    /**
     * Only static members; nothing creates an instance.
     */
    private TremorNetwork() {}

    /**
     * A mod bus listener. Handlers run on the main thread of the receiving side, NeoForge's
     * default.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every registration below goes through this one registrar, so all payloads share VERSION;
        // changing any payload's wire layout without raising it lets mismatched sides connect and
        // then misread each other's bytes.
        PayloadRegistrar registrar = event.registrar(VERSION);

        // To the server; the sender is the context's player.
        registrar.playToServer(TremorDepthSkipPayload.TYPE, TremorDepthSkipPayload.STREAM_CODEC,
                (payload, context) -> Depth.onSkip(context.player()));
        // Only the payload's held flag reaches Depth, alongside the sender; the skip handler above
        // reads nothing from its payload at all.
        registrar.playToServer(TremorUvPayload.TYPE, TremorUvPayload.STREAM_CODEC,
                (payload, context) -> Depth.onUvKey(context.player(), payload.held()));
        // The cut payload is passed whole, so Membranes reads whatever fields it needs from it.
        registrar.playToServer(TremorCutPayload.TYPE, TremorCutPayload.STREAM_CODEC,
                (payload, context) -> Membranes.onCut(context.player(), payload));

        // To the client. Debug, reports and sound cues.
        toClient(registrar, TremorDebugPayload.TYPE, TremorDebugPayload.STREAM_CODEC, () -> Client::accept);
        // The supplier is a lambda returning a method reference; Java picks the accept overload
        // whose payload type matches T, here TremorReportPayload, and that reference to Client is
        // only created when toClient calls get(). A payload with no matching overload fails to
        // compile.
        toClient(registrar, TremorReportPayload.TYPE, TremorReportPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorCuePayload.TYPE, TremorCuePayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorMarksPayload.TYPE, TremorMarksPayload.STREAM_CODEC, () -> Client::accept);
        // Tremors and the bumps, ripples and fades around them.
        toClient(registrar, TremorStatePayload.TYPE, TremorStatePayload.STREAM_CODEC, () -> Client::accept);
        // ClientTremor receives both bump payloads: state updates through accept and the shape,
        // matched by the same instance, through acceptShape.
        toClient(registrar, TremorShapePayload.TYPE, TremorShapePayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorStepRipplePayload.TYPE, TremorStepRipplePayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorBlackoutPayload.TYPE, TremorBlackoutPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorAwakeningPayload.TYPE, TremorAwakeningPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorRitualPayload.TYPE, TremorRitualPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorSleuthPayload.TYPE, TremorSleuthPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorMiragePayload.TYPE, TremorMiragePayload.STREAM_CODEC, () -> Client::accept);
        // Lairs.
        toClient(registrar, TremorLairPayload.TYPE, TremorLairPayload.STREAM_CODEC, () -> Client::accept);
        // Shaft payloads go to ShaftBlots, not through LairClient.
        toClient(registrar, TremorShaftPayload.TYPE, TremorShaftPayload.STREAM_CODEC, () -> Client::accept);
        // The hollow.
        toClient(registrar, TremorHollowStatePayload.TYPE, TremorHollowStatePayload.STREAM_CODEC, () -> Client::accept);
        // ClientHollow gets this one as well as the hollow state, through acceptDrawn.
        toClient(registrar, TremorHollowDrawnPayload.TYPE, TremorHollowDrawnPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorHollowDraughtPayload.TYPE, TremorHollowDraughtPayload.STREAM_CODEC,
                () -> Client::accept);
        toClient(registrar, TremorHollowDarkPayload.TYPE, TremorHollowDarkPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorCachePullPayload.TYPE, TremorCachePullPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorMembranePayload.TYPE, TremorMembranePayload.STREAM_CODEC, () -> Client::accept);
        // Depth.
        toClient(registrar, TremorDepthPayload.TYPE, TremorDepthPayload.STREAM_CODEC, () -> Client::accept);
        // Depth, oil and hunt payloads all end up in DepthClient, through accept, acceptOil and
        // acceptHunt.
        toClient(registrar, TremorOilPayload.TYPE, TremorOilPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorHuntPayload.TYPE, TremorHuntPayload.STREAM_CODEC, () -> Client::accept);
        // The wasteland and the belly.
        toClient(registrar, TremorWastelandPayload.TYPE, TremorWastelandPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorBellyPayload.TYPE, TremorBellyPayload.STREAM_CODEC, () -> Client::accept);
        toClient(registrar, TremorBellyStainPayload.TYPE, TremorBellyStainPayload.STREAM_CODEC, () -> Client::accept);
    }

    /**
     * A payload the server sends to the client. The server must know it too, to encode it, but a
     * dedicated server never receives one: there it gets a handler that does nothing, and the
     * supplier, whose handler names client classes, is never called.
     */
    private static <T extends CustomPacketPayload> void toClient(PayloadRegistrar registrar,
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Supplier<IPayloadHandler<T>> handler) {
        // FMLEnvironment.dist is the physical side, so a single-player client, whose server runs
        // in the same process, takes the real handler; only a dedicated server gets the empty
        // lambda, and since get() is never called there, the client classes the supplier refers to
        // stay unloaded.
        registrar.playToClient(type, codec, FMLEnvironment.dist.isClient() ? handler.get() : (payload, context) -> {});
    }

    /** The client's handlers. Only a physical client loads this class, and with it the classes it calls. */
    private static final class Client {
        /**
         * Holds only static handlers.
         */
        private Client() {}

        /**
         * The context is unused here and in every handler below; each one passes the payload alone
         * to a static method of one client class.
         */
        static void accept(TremorDebugPayload payload, IPayloadContext context) {
            DebugProbeHud.accept(payload);
        }

        static void accept(TremorReportPayload payload, IPayloadContext context) {
            ProbeReport.accept(payload);
        }

        static void accept(TremorCuePayload payload, IPayloadContext context) {
            TrialSounds.accept(payload);
        }

        static void accept(TremorMarksPayload payload, IPayloadContext context) {
            MarksCounter.accept(payload);
        }

        static void accept(TremorStatePayload payload, IPayloadContext context) {
            ClientTremor.accept(payload);
        }

        static void accept(TremorShapePayload payload, IPayloadContext context) {
            // Same class as the state payload, separate entry point.
            ClientTremor.acceptShape(payload);
        }

        static void accept(TremorStepRipplePayload payload, IPayloadContext context) {
            ThumpRing.accept(payload);
        }

        static void accept(TremorBlackoutPayload payload, IPayloadContext context) {
            ClientBlackout.accept(payload);
        }

        static void accept(TremorAwakeningPayload payload, IPayloadContext context) {
            ClientAwakening.accept(payload);
        }

        /**
         * Nothing on the client reads the rite's flag yet; it is registered so that the server can
         * send it.
         */
        static void accept(TremorRitualPayload payload, IPayloadContext context) {}

        static void accept(TremorSleuthPayload payload, IPayloadContext context) {
            SleuthRenderer.accept(payload);
        }

        static void accept(TremorMiragePayload payload, IPayloadContext context) {
            MirageRenderer.accept(payload);
        }

        /** LairClient hands hearts and mends on to WorldLairClient and MendVines. */
        static void accept(TremorLairPayload payload, IPayloadContext context) {
            LairClient.accept(payload);
        }

        static void accept(TremorShaftPayload payload, IPayloadContext context) {
            ShaftBlots.accept(payload);
        }

        static void accept(TremorHollowStatePayload payload, IPayloadContext context) {
            ClientHollow.accept(payload);
        }

        static void accept(TremorHollowDrawnPayload payload, IPayloadContext context) {
            ClientHollow.acceptDrawn(payload);
        }

        static void accept(TremorHollowDraughtPayload payload, IPayloadContext context) {
            HollowDraught.accept(payload);
        }

        static void accept(TremorHollowDarkPayload payload, IPayloadContext context) {
            HollowHush.accept(payload);
        }

        static void accept(TremorCachePullPayload payload, IPayloadContext context) {
            CachePullClient.accept(payload);
        }

        static void accept(TremorMembranePayload payload, IPayloadContext context) {
            // Membrane state reaches the client here; cuts the player makes go the other way, as
            // TremorCutPayload to Membranes.
            MembraneClient.accept(payload);
        }

        static void accept(TremorDepthPayload payload, IPayloadContext context) {
            DepthClient.accept(payload);
        }

        static void accept(TremorOilPayload payload, IPayloadContext context) {
            DepthClient.acceptOil(payload);
        }

        static void accept(TremorHuntPayload payload, IPayloadContext context) {
            DepthClient.acceptHunt(payload);
        }

        static void accept(TremorWastelandPayload payload, IPayloadContext context) {
            WastelandGround.accept(payload);
        }

        static void accept(TremorBellyPayload payload, IPayloadContext context) {
            BellyEndingClient.accept(payload);
        }

        static void accept(TremorBellyStainPayload payload, IPayloadContext context) {
            // Stain payloads go to the painting class, not to BellyEndingClient, which takes the
            // belly payload above.
            BellyStainPaint.accept(payload);
        }
    }
}
