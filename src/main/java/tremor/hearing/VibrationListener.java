package tremor.hearing;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

import tremor.core.math.Vec3;
import tremor.debug.DebugProbe;
import tremor.entity.Listeners;
import tremor.entity.StalactiteCrawlers;
import tremor.entity.TremorManager;
import tremor.entity.TremorRuntime;
import tremor.lair.WorldLairs;

/**
 * Where vibrations come from and where they go. The world's own game events (steps, blocks
 * placed and broken, splashes, explosions…), falls, voices and the mod's devices are turned into
 * {@link Vibration}s, and each one is handed to everything that hears: the listeners, the
 * stalactite crawlers, the world lairs' sleepers and every tremor of the level. A player who made
 * one is shown on the debug probe what the tremor the probe is about made of it.
 */
public final class VibrationListener {

    /** A vanilla game event that makes a vibration, and how loud it is. */
    private record Loud(double loudness, boolean body) {}

    /**
     * The vanilla game events heard, by name, and how loud each is. With {@code body} set the
     * vibration goes into the ground as well as the body that made it stands on it (a step in
     * the air goes nowhere); otherwise it is made in the ground itself (a block broken). Falls
     * are not here: they come through {@link #onLivingFall}, which knows how far.
     */
    private static final Map<String, Loud> EVENTS = Map.ofEntries(
            Map.entry("step", new Loud(1.0, true)),
            Map.entry("swim", new Loud(0.5, true)),
            Map.entry("splash", new Loud(1.5, true)),
            Map.entry("eat", new Loud(0.5, true)),
            Map.entry("drink", new Loud(0.5, true)),
            Map.entry("entity_damage", new Loud(2.0, true)),
            Map.entry("projectile_shoot", new Loud(1.0, true)),
            Map.entry("block_place", new Loud(2.0, false)),
            Map.entry("block_destroy", new Loud(3.0, false)),
            Map.entry("block_change", new Loud(1.5, false)),
            Map.entry("block_open", new Loud(1.5, false)),
            Map.entry("block_close", new Loud(1.5, false)),
            Map.entry("container_open", new Loud(1.0, false)),
            Map.entry("container_close", new Loud(1.0, false)),
            Map.entry("entity_place", new Loud(1.5, false)),
            Map.entry("projectile_land", new Loud(2.0, false)),
            Map.entry("prime_fuse", new Loud(2.0, false)),
            Map.entry("note_block_play", new Loud(3.0, false)),
            Map.entry("instrument_play", new Loud(6.0, true)),
            Map.entry("lightning_strike", new Loud(20.0, false)),
            Map.entry("explode", new Loud(30.0, false)));

    /** A fall shorter than this (blocks) is a step down, already heard as a step. */
    static final double FALL_LEAST = 1.0;
    /** A fall's loudness: this much for landing at all… */
    static final double FALL_BASE = 1.5;
    /** …and this much more for every block fallen… */
    static final double FALL_PER_BLOCK = 0.5;
    /** …but never more than this. */
    static final double FALL_MOST = 20.0;

    /** How much of a body's vibration goes into the ground while it swims or wades. */
    static final double WATER_FOOTING = 0.3;
    /** …and while it is in the air. */
    static final double AIR_FOOTING = 0.1;

    private VibrationListener() {}

    /** A vanilla game event: heard when it is one of {@link #EVENTS}. */
    public static void onGameEvent(VanillaGameEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ResourceLocation name = event.getVanillaEvent().unwrapKey().map(key -> key.location()).orElse(null);
        // Only vanilla's own events are in the table; a mod's event of the same path is not.
        Loud loud = name == null || !name.getNamespace().equals("minecraft") ? null
                : EVENTS.get(name.getPath());
        if (loud == null) return;
        Entity cause = event.getCause();
        ServerPlayer player = cause instanceof ServerPlayer p ? p : null;
        net.minecraft.world.phys.Vec3 at = event.getEventPosition();
        // Anything that is neither a player nor nobody (a block, the weather) is a mob.
        Vibration vibration = new Vibration(name.getPath(), new Vec3(at.x, at.y, at.z), loud.loudness(),
                loud.body() ? footing(cause) : 1.0, null, cause != null && player == null);
        heard(level, vibration, player);
    }

    /** A landing: the farther the fall, the louder. */
    public static void onLivingFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level) || event.getDistance() < FALL_LEAST) return;
        double loudness = Math.min(FALL_MOST, FALL_BASE + FALL_PER_BLOCK * event.getDistance());
        ServerPlayer player = entity instanceof ServerPlayer p ? p : null;
        // A landing is all footing: the body comes down on the ground.
        heard(level, new Vibration("fall", at(entity), loudness, 1.0,
                String.format(Locale.ROOT, "%.1f blocks", event.getDistance()), player == null), player);
    }

    /** The player's voice, as voice chat reports it (see {@link Voices}). */
    public static void spoke(ServerPlayer player, double loudness, String note) {
        fromPlayer(player, "voice", loudness, note);
    }

    /** A resonance arrow that struck the ground and nothing in it rings through the ground. */
    public static void resonance(ServerLevel level, BlockPos pos, double loudness) {
        lure(level, pos, "resonance", loudness, "a resonance arrow");
    }

    /** A device's vibration, made in the ground at a block, by no player. */
    public static void lure(ServerLevel level, BlockPos pos, String event, double loudness, String note) {
        heard(level, new Vibration(event, new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5),
                loudness, 1.0, note, false), null);
    }

    /** A vibration the player makes with their body, where they stand. */
    public static void fromPlayer(ServerPlayer player, String event, double loudness, String note) {
        heard(player.serverLevel(), new Vibration(event, at(player), loudness, footing(player), note, false),
                player);
    }

    /**
     * Hands the vibration to everything in the level that hears, and shows the player who made
     * it what the probe's tremor made of it.
     */
    static void heard(ServerLevel level, Vibration vibration, ServerPlayer player) {
        Vec3 source = vibration.source();
        // The cheap listens() first; wants() walks the hearers to see if any is in range.
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(source.x(), source.y(), source.z());
        if (Listeners.listens(level) && Listeners.wants(level, at)) {
            Listeners.vibration(level, vibration, player);
        }
        if (StalactiteCrawlers.listens(level) && StalactiteCrawlers.wants(level, at)) {
            StalactiteCrawlers.vibration(level, vibration);
        }
        if (WorldLairs.listens(level) && WorldLairs.wants(level, at)) {
            WorldLairs.vibration(level, vibration, player);
        }

        // The tremor the player's probe is about, chosen as the probe chooses it.
        TremorRuntime probed = player == null ? null
                : DebugProbe.tremor(level, player, player.getX(), player.getY(), player.getZ());
        Perception shown = null;
        for (TremorRuntime runtime : TremorManager.runtimes(level)) {
            Perception perception = runtime.hear(vibration, player);
            if (runtime == probed) shown = perception;
        }
        if (shown != null) DebugProbe.heard(player, vibration, shown);
    }

    /** Where a body makes its vibrations: at its feet. */
    private static Vec3 at(Entity entity) {
        return new Vec3(entity.getX(), entity.getY(), entity.getZ());
    }

    /** How much of what a body does goes into the ground: all of it standing, little swimming, next to none in the air. */
    private static double footing(Entity entity) {
        if (entity == null || entity.onGround()) return 1.0;
        return entity.isInWater() ? WATER_FOOTING : AIR_FOOTING;
    }
}
