/*
 * Sets up the client side of the mod. The constructor attaches many static handler methods to two
 * event buses and calls a few initialisers directly. Listeners on the mod bus answer one-time
 * loading events such as model baking and the registration of GUI layers, keys, renderers,
 * particles and dimension effects. They have to be attached here, before those events fire.
 * Listeners on NeoForge.EVENT_BUS then receive tick, frame, render-stage, input, fog, camera,
 * sound and logout events for the rest of the session. The class keeps no state of its own.
 */
package tremor;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import tremor.client.ClientBlackout;
import tremor.client.ClientTremor;
import tremor.client.DebugProbeHud;
import tremor.client.DebugScramble;
import tremor.client.ItemDescriptions;
import tremor.client.MarksCounter;
import tremor.client.OilClient;
import tremor.client.ProbeTool;
import tremor.client.QuicksandRenderer;
import tremor.client.SeismographNeedle;
import tremor.client.ThumperRenderer;
import tremor.client.awakening.ClientAwakening;
import tremor.client.awakening.ClientEmerge;
import tremor.client.awakening.ClientRoot;
import tremor.client.depth.BendsOverlay;
import tremor.client.depth.DepthClient;
import tremor.client.depth.SkipButton;
import tremor.client.dev.AutoTest;
import tremor.client.hollow.CachePullClient;
import tremor.client.hollow.ClientHollow;
import tremor.client.hollow.HollowDraught;
import tremor.client.hollow.HollowEntryFlesh;
import tremor.client.hollow.HollowFog;
import tremor.client.hollow.HollowPaths;
import tremor.client.hollow.HollowPulse;
import tremor.client.hollow.HollowPulseFloor;
import tremor.client.hollow.HollowSight;
import tremor.client.hollow.HollowSink;
import tremor.client.hollow.HollowSky;
import tremor.client.hollow.HollowStride;
import tremor.client.hollow.HollowTimeBar;
import tremor.client.hollow.HollowVein;
import tremor.client.hollow.HollowWake;
import tremor.client.hollow.HollowWeb;
import tremor.client.hollow.SinkOverlay;
import tremor.client.hollow.WallSleepers;
import tremor.client.hollow.cut.MembraneClient;
import tremor.client.hollow.parts.PartsRenderer;
import tremor.client.hollow.parts.PartsTouch;
import tremor.client.lair.LairClient;
import tremor.client.lair.LairPaint;
import tremor.client.lair.WorldLairClient;
import tremor.client.render.DeformationRenderer;
import tremor.client.render.DepthQuietRenderer;
import tremor.client.render.DepthRenderer;
import tremor.client.render.LensType;
import tremor.client.render.MirageRenderer;
import tremor.client.render.OilRenderer;
import tremor.client.render.PackFog;
import tremor.client.render.SleuthRenderer;
import tremor.client.sound.AwakeningSounds;
import tremor.client.sound.ResonanceDaze;
import tremor.client.sound.RustleSound;
import tremor.client.sound.SoundFades;
import tremor.client.sound.TrialSoundscape;
import tremor.client.sound.WorldSilence;
import tremor.client.wasteland.AbyssLight;
import tremor.client.wasteland.ArrivalPetals;
import tremor.client.wasteland.BellyEndingClient;
import tremor.client.wasteland.BellyStainPaint;
import tremor.client.wasteland.HillReachPaint;
import tremor.client.wasteland.WastelandGround;
import tremor.client.wasteland.WastelandPilot;
import tremor.client.wasteland.WastelandSky;
import tremor.client.wasteland.WaveDread;

/** Client-side init. Never references server classes. */
@Mod(value = "tremor", dist = Dist.CLIENT)
public final class TremorClient {

    /**
     * NeoForge calls this once, passing the mod's own bus and container. Every loading-event
     * listener must be added during this call, because those events have already fired by the time
     * any later code could add one.
     */
    public TremorClient(IEventBus modBus, ModContainer container) {
        // Uses NeoForge's generic ConfigurationScreen as the config screen for this mod. It is
        // built from the configs the container has registered, so no config screen has to be
        // written by hand.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Model-baking listeners run once models have been baked. DeformationRenderer,
        // SleuthRenderer and DepthClient each hook this event.
        modBus.addListener(DeformationRenderer::onModelBakingCompleted);
        modBus.addListener(SleuthRenderer::onModelBakingCompleted);
        modBus.addListener(ResonanceDaze::onEngineLoaded);
        modBus.addListener(SeismographNeedle::onClientSetup);
        // SinkOverlay, ArrivalPetals, HollowTimeBar, MarksCounter, MembraneClient, SkipButton,
        // BendsOverlay and DebugProbeHud all hook GUI-layer registration through the same event.
        modBus.addListener(SinkOverlay::onRegisterGuiLayers);
        modBus.addListener(ArrivalPetals::onRegisterGuiLayers);
        modBus.addListener(HollowTimeBar::onRegisterGuiLayers);
        modBus.addListener(MarksCounter::onRegisterGuiLayers);
        modBus.addListener(MembraneClient::onRegisterGuiLayers);
        modBus.addListener(SkipButton::onRegisterGuiLayers);
        modBus.addListener(BendsOverlay::onRegisterGuiLayers);
        modBus.addListener(SkipButton::onRegisterKeys);
        // init runs right away, during construction, before any of the registration events above
        // have fired. Its body therefore cannot depend on their results, such as the key mapping
        // that onRegisterKeys sets up.
        SkipButton.init();
        modBus.addListener(DebugProbeHud::onRegisterGuiLayers);
        modBus.addListener(ProbeTool::onRegisterKeys);
        modBus.addListener(QuicksandRenderer::onRegisterRenderers);
        modBus.addListener(ThumperRenderer::onRegisterRenderers);
        modBus.addListener(ThumperRenderer::onRegisterModels);
        modBus.addListener(WorldLairClient::onRegisterRenderers);
        modBus.addListener(LairPaint::onRegisterRenderers);
        modBus.addListener(WallSleepers::onRegisterRenderers);
        modBus.addListener(PartsRenderer::onRegisterRenderers);
        // ProbeTool and ItemDescriptions are also initialised at construction time rather than on
        // a loading event. For the same reason, nothing those events register is available to them
        // yet.
        ProbeTool.init();
        ItemDescriptions.init();
        // HollowSky, WastelandSky and DepthClient each register their own dimension effects here.
        modBus.addListener(HollowSky::onRegisterDimensionEffects);
        modBus.addListener(WastelandSky::onRegisterDimensionEffects);
        modBus.addListener(DepthClient::onRegisterDimensionEffects); // Depth sky
        modBus.addListener(DepthClient::onRegisterParticles);
        modBus.addListener(tremor.client.DustPlume::onRegisterParticles);
        modBus.addListener(DepthClient::onClientSetup);
        modBus.addListener(DepthClient::onModelBakingCompleted);
        modBus.addListener(OilClient::onRegisterClientExtensions);
        modBus.addListener(CachePullClient::onRegisterClientExtensions);
        modBus.addListener(LensType::onRegisterNamedRenderTypes);
        // Listeners added from here on go on the game bus, which fires during play rather than
        // during loading. The single-argument addListener form infers the event type from the
        // method's parameter, runs at NORMAL priority and skips events that are already cancelled.
        var game = NeoForge.EVENT_BUS;
        game.addListener(DeformationRenderer::onRenderLevelStage);
        game.addListener(SleuthRenderer::onRenderLevelStage);
        game.addListener(CachePullClient::onRenderLevelStage);
        game.addListener(CachePullClient::onClientTick);
        game.addListener(MembraneClient::onRenderLevelStage);
        game.addListener(MembraneClient::onClientTick);
        game.addListener(MembraneClient::onInteraction);
        game.addListener(MembraneClient::onHighlight);
        game.addListener(MembraneClient::onPlayerTickPost);
        game.addListener(PartsTouch::onPlayerTickPost);
        game.addListener(DebugScramble::onDebugText);
        // A logging-out hook fires when the client leaves a world or server. Many classes below
        // register one alongside their tick or render handlers.
        game.addListener(ClientTremor::onLoggingOut);
        game.addListener(DebugProbeHud::onLoggingOut);
        game.addListener(ProbeTool::onClientTick);
        game.addListener(ProbeTool::onMouseScroll);
        game.addListener(ProbeTool::onInteraction);
        game.addListener(DepthClient::onInteraction);
        game.addListener(DeformationRenderer::onLoggingOut);
        game.addListener(RustleSound::onClientTick);
        game.addListener(SoundFades::onClientTick);
        game.addListener(RustleSound::onLoggingOut);

        game.addListener(ClientBlackout::onRenderFrame);
        // The GUI handler runs at LOWEST priority, so it acts after every listener registered at a
        // higher priority has seen the event.
        game.addListener(EventPriority.LOWEST, ClientBlackout::onRenderGui);
        // A second RenderGuiEvent.Pre handler is registered with receiveCanceled set to true, and
        // that flag needs the overload that names the event class. Without the flag, a Pre event
        // cancelled by another listener would never reach onRenderGuiCancelled.
        game.addListener(EventPriority.LOWEST, true, RenderGuiEvent.Pre.class,
                ClientBlackout::onRenderGuiCancelled);
        game.addListener(ClientBlackout::onScreenRender);
        game.addListener(ClientBlackout::onRespawn);
        game.addListener(ClientBlackout::onLoggingOut);

        game.addListener(ClientAwakening::onLoggingOut);
        game.addListener(ClientHollow::onLoggingOut);
        game.addListener(ClientHollow::onClientTick);
        // FOV is computed at LOWEST priority, so ClientRoot sees, and can replace, the modifier
        // left by every higher-priority listener.
        game.addListener(EventPriority.LOWEST, ClientRoot::onComputeFovModifier);
        game.addListener(ClientRoot::onMovementInput);
        // ClientRoot hooks both the start and the end of each player tick, which lets it act
        // before and after the player's own update.
        game.addListener(ClientRoot::onPlayerTickPre);
        game.addListener(ClientRoot::onPlayerTickPost);
        game.addListener(HollowPulse::onClientTick);
        game.addListener(HollowPaths::onClientTick);
        game.addListener(HollowDraught::onClientTick);
        game.addListener(HollowPulseFloor::onClientTick);
        game.addListener(HollowPulseFloor::onRenderLevelStage);
        game.addListener(HollowEntryFlesh::onClientTick);
        game.addListener(HollowEntryFlesh::onRenderLevelStage);
        game.addListener(HollowVein::onClientTick);
        game.addListener(HollowVein::onRenderLevelStage);
        game.addListener(HollowWeb::onClientTick);
        game.addListener(HollowWeb::onRenderLevelStage);
        game.addListener(PartsRenderer::onRenderLevelStage);
        game.addListener(HollowSink::onClientTick);
        game.addListener(HollowSight::onClientTick);
        game.addListener(HollowWake::onClientTick);
        // Fog listeners run at LOWEST priority with receiveCanceled set to true. They still run
        // when an earlier listener has cancelled RenderFog, and they run after all normal-priority
        // fog changes. HollowFog, WastelandSky, WaveDread and DepthClient all hook fog this way.
        game.addListener(EventPriority.LOWEST, true, ViewportEvent.RenderFog.class, HollowFog::onRenderFog);
        // Fog colour is hooked at LOWEST priority only, without receiveCanceled, so this handler
        // runs after the other colour listeners.
        game.addListener(EventPriority.LOWEST, HollowFog::onComputeFogColor);
        game.addListener(HollowFog::onRenderFrame);
        game.addListener(EventPriority.LOWEST, true, ViewportEvent.RenderFog.class,
                WastelandSky::onRenderFog);
        game.addListener(WastelandGround::onMovementInput);
        game.addListener(WastelandGround::onPlayerTickPre);
        game.addListener(WastelandGround::onLoggingOut);
        game.addListener(BellyEndingClient::onPlayerTickPre);
        game.addListener(BellyEndingClient::onLoggingOut);
        game.addListener(BellyStainPaint::onRenderLevelStage);
        game.addListener(BellyStainPaint::onLoggingOut);
        game.addListener(HillReachPaint::onRenderLevelStage);
        // LairClient and, further down, TrialSoundscape receive the bus and add their own
        // listeners, so their hooks do not appear in this list.
        LairClient.register(game);
        game.addListener(AbyssLight::onClientTick);
        game.addListener(WastelandPilot::onClientTick);
        game.addListener(EventPriority.LOWEST, true, ViewportEvent.RenderFog.class, WaveDread::onRenderFog);
        game.addListener(EventPriority.LOWEST, WaveDread::onComputeFogColor);
        game.addListener(WaveDread::onComputeCameraAngles);
        game.addListener(WaveDread::onClientTick);
        game.addListener(ArrivalPetals::onClientTick);
        game.addListener(MirageRenderer::onClientTick);
        game.addListener(MirageRenderer::onRenderLevelStage);
        game.addListener(MirageRenderer::onLoggingOut);
        // DepthClient hooks more game events than any other class here: fog, fog colour, ticks,
        // camera angles and distance, the start of the player tick, movement input and logout.
        // This is on top of its four mod-bus hooks.
        game.addListener(EventPriority.LOWEST, true, ViewportEvent.RenderFog.class, DepthClient::onRenderFog);
        game.addListener(EventPriority.LOWEST, DepthClient::onComputeFogColor);
        game.addListener(DepthClient::onClientTick);
        game.addListener(DepthClient::onCameraAngles);
        game.addListener(DepthClient::onCameraDistance);
        game.addListener(DepthClient::onPlayerTickPre);
        game.addListener(DepthClient::onMovementInput);
        game.addListener(DepthClient::onLoggingOut);
        game.addListener(DepthRenderer::onRenderLevelStage);
        game.addListener(DepthQuietRenderer::onClientTick);
        game.addListener(DepthQuietRenderer::onRenderLevelStage);
        game.addListener(PackFog::onRenderLevelStage);
        game.addListener(AbyssLight::onRenderLevelStage);
        game.addListener(OilRenderer::onRenderLevelStage);
        game.addListener(OilRenderer::onClientTick);
        // HollowStride hooks the start and end of the player tick as well as jumps.
        game.addListener(HollowStride::onPlayerTickPre);
        game.addListener(HollowStride::onPlayerTickPost);
        game.addListener(HollowStride::onJump);
        game.addListener(ClientEmerge::onClientTick);
        TrialSoundscape.register(game);
        game.addListener(AwakeningSounds::onClientTick);
        game.addListener(AwakeningSounds::onLoggingOut);

        game.addListener(WorldSilence::onClientTick);
        // WorldSilence handles played sounds at LOWEST priority and music selection even when it
        // is cancelled. It also tracks sounds and streams once they have actually started, and
        // clears on both logout and level unload.
        game.addListener(EventPriority.LOWEST, WorldSilence::onPlaySound);
        game.addListener(EventPriority.LOWEST, true, SelectMusicEvent.class, WorldSilence::onSelectMusic);
        game.addListener(WorldSilence::onLoggingOut);
        game.addListener(WorldSilence::onLevelUnload);
        game.addListener(WorldSilence::onSoundStarted);
        game.addListener(WorldSilence::onStreamStarted);

        // ResonanceDaze also hooks the sound engine's load event on the mod bus; here it follows
        // ticks and started sounds and streams.
        game.addListener(ResonanceDaze::onClientTick);
        game.addListener(ResonanceDaze::onSoundStarted);
        game.addListener(ResonanceDaze::onStreamStarted);

        // AutoTest receives the mod bus so it can add its own loading listeners. Those only fire
        // if it is called from inside this constructor.
        if (AutoTest.isEnabled()) AutoTest.init(modBus); // dev runs only; skipped unless enabled
    }
}
