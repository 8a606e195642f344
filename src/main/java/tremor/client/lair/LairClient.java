package tremor.client.lair;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.client.sound.TrialSoundscape;
import tremor.core.lair.LairRules;
import tremor.core.lair.LairStain;
import tremor.network.TremorLairPayload;

/**
 * Client side of lairs: keeps the lairs the server reports, plays their sound and pulls the player down while
 * sinking.
 */
public final class LairClient {

    /** The downward speed a sinking player is pulled toward, and how much horizontal motion is held back. */
    private static final double PULL = .065, HOLD = .85;
    /**
     * The pull eases in over 12 ticks and ends after 200 ticks.
     */
    private static final int PULL_EASE = 12, PULL_MOST = 200;

    /** A lair the client has been told about. */
    static final class Seen {
        /**
         * Replaced in place when the server updates the same lair, so stain and kept carry on.
         */
        TremorLairPayload p;
        final ClientLevel level;
        final LairStain stain;
        final LairPaint.Kept kept = new LairPaint.Kept();

        Seen(TremorLairPayload p, ClientLevel level) {
            this.p = p;
            this.level = level;
            // Built once from the first payload. That is valid because an entry is only reused
            // while x, z and seed stay the same.
            this.stain = new LairStain(p.x(), p.z(), p.seed());
        }

        double radius(double now) {
            return LairRules.radiusAt(p.r0(), p.t0(), p.r1(), p.t1(), now);
        }
    }

    /**
     * Keyed by the payload id.
     */
    static final Map<Integer, Seen> LAIRS = new HashMap<>();

    private static boolean sinking;
    private static int sinkTicks;
    private static ClientLevel sinkLevel;

    private LairClient() {
    }

    public static void register(IEventBus game) {
        game.addListener(LairClient::onLoggingOut);
        game.addListener(LairClient::onClientTick);
        game.addListener(LairClient::onPlayerTickPre);
        game.addListener(LairClient::onMovementInput);
        game.addListener(LairPaint::onRenderLevelStage);
        game.addListener(WorldLairClient::onClientTick);
        game.addListener(LairBlots::onRenderLevelStage);
        game.addListener(ShaftBlots::onRenderLevelStage);
        game.addListener(LairVeins::onRenderLevelStage);
        game.addListener(MendVines::onRenderLevelStage);
        game.addListener(LairBar::onBossBar);
        game.addListener(LairKnots::onRenderLevelStage);
        game.addListener(AvalancheClient::onClientTick);
        game.addListener(AvalancheClient::onCameraAngles);
        game.addListener(GripTouch::onPlayerTickPost);
        game.addListener(GripTouch::onInteraction);
        game.addListener(GripTouch::onHighlight);
        game.addListener(GripTouch::onClientTick);
    }

    public static void accept(TremorLairPayload p) {
        var level = Minecraft.getInstance().level;
        // Kinds 0 to 2 are handled here and 4 and 5 are forwarded. Any other kind ends sinking.
        switch (p.kind()) {
            case TremorLairPayload.STATE -> {
                // The same lair in the same level and place keeps its entry, so its painted state carries on.
                var old = LAIRS.get(p.id());
                if (old != null && old.level == level && old.p.seed() == p.seed()
                        && old.p.x() == p.x() && old.p.z() == p.z()) old.p = p;
                else if (level != null) LAIRS.put(p.id(), new Seen(p, level));
            }
            case TremorLairPayload.GONE -> {
                LAIRS.remove(p.id());
                // The world lair with the same id goes as well.
                WorldLairClient.KNOWN.remove(p.id());
            }
            case TremorLairPayload.SINK -> {
                sinking = true;
                sinkTicks = 0;
                // The level is remembered so that changing level ends the pull.
                sinkLevel = level;
            }
            case TremorLairPayload.HEART -> WorldLairClient.accept(p);
            case TremorLairPayload.MEND -> MendVines.accept(p);
            default -> sinking = false;
        }
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut ignored) {
        LAIRS.clear();
        WorldLairClient.forget();
        AvalancheClient.forget();
        MendVines.forget();
        sinking = false;
    }

    /** Plays the sound of every lair in the current level. */
    private static void onClientTick(ClientTickEvent.Post ignored) {
        var mc = Minecraft.getInstance();
        if (LAIRS.isEmpty() || mc.level == null || mc.isPaused()) return;
        // Lairs of other levels are dropped, since Seen keeps its level for good.
        LAIRS.values().removeIf(s -> s.level != mc.level);
        for (var s : LAIRS.values()) {
            // Game time in seconds at 20 ticks per second.
            double breath = s.stain.breath(mc.level.getGameTime() / 20.0) / 0.45;
            TrialSoundscape.lair(s.p, s.radius(mc.level.getGameTime()), breath);
            // A lair that has taken hold of the world also sounds from its box.
            var known = (s.p.flags() & TremorLairPayload.WORLD) != 0 && s.p.r1() > 0
                    ? WorldLairClient.KNOWN.get(s.p.id()) : null;
            // Only when the world lair is still in the same level as the entry.
            if (known != null && known.stage >= 0 && known.level == s.level)
                TrialSoundscape.worldLair(known.box(), known.stage, breath);
        }
    }

    /** No jumping while sinking. */
    private static void onMovementInput(MovementInputUpdateEvent event) {
        if (sinking && event.getEntity() instanceof LocalPlayer)
            event.getInput().jumping = false;
    }

    private static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (!sinking || !(event.getEntity() instanceof LocalPlayer lp)) return;
        // The pre-increment makes tick 201 the first one dropped.
        if (++sinkTicks > PULL_MOST || !lp.isAlive() || lp.level() != sinkLevel) {
            // Time is up, or the player died or changed level.
            sinking = false;
            return;
        }
        double k = Math.min(1, sinkTicks / (double) PULL_EASE);
        // Smoothstep, reaching k = 0.5 at tick 6.
        k = k * k * (3 - 2 * k);
        // Ease horizontal motion out and the vertical speed toward the pull, never slowing a faster fall.
        var v = lp.getDeltaMovement();
        // At full k, 15% of the horizontal speed remains. A y speed of 0 becomes -0.065, while a
        // fall of -0.2 stays -0.2 through the min.
        lp.setDeltaMovement(v.x * (1 - HOLD * k), Math.min(v.y, v.y + (-PULL - v.y) * k), v.z * (1 - HOLD * k));
    }
}
