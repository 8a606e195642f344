package tremor.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import tremor.config.TremorConfig;
import tremor.core.math.Vec3;
import tremor.core.shape.RippleParams;
import tremor.world.TremorTags;

/**
 * An expanding echo ring around a center. {@link #tick} reports which living entities the ring's
 * front reaches between ticks, each entity at most once.
 */
final class Echo {
    /** Random offset of the reported hit point around the entity (blocks). */
    static final double FUZZ = 3.0;

    /** Vertical half-extent of the search box (blocks). */
    static final double HEIGHT = 6.0;

    /** Tolerance around the front when searching and skipping swept entities (blocks). */
    private static final double CATCH = 1.0;

    /** Perceived strength for players. */
    static final double PLAYER = 0.60;

    /** Perceived strength for mobs. */
    static final double MOB = 0.30;

    /** Anger attached to player hits. */
    static final double PLAYER_ANGER = 4.0;

    /** Delays (seconds) of the leading and trailing edges of the front. */
    static final double SEEN_FROM = 0.10, SEEN_TO = 0.60;

    /** One entity reached by the echo, with the point and strength of the hit. */
    record Hit(LivingEntity entity, Player player, Vec3 at, double perceived, double anger) {}

    private final Vec3 center;
    private final long start;
    /**
     * UUIDs that were already reported or passed over. This keeps every entity down to one outcome
     * per echo.
     */
    private final Set<UUID> met = new HashSet<>();

    /** Radius already covered by the trailing edge. */
    private double swept;

    private boolean mobHeard;

    Echo(Vec3 center, long start) {
        this.center = center;
        this.start = start;
    }

    /** Describes how far the entity is from the center and how long the ring has been running. */
    String where(LivingEntity here, long gameTime) {
        // Game time is converted at 20 ticks per second.
        return String.format(Locale.ROOT,
                "%.1f blocks off, %.2f s into its ring",
                distance(here), (gameTime - start) / 20.0);
    }

    private double distance(LivingEntity entity) {
        double dx = entity.getX() - center.x(), dy = entity.getY() - center.y(), dz = entity.getZ() - center.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Has the trailing edge reached the configured range. */
    boolean over(long gameTime) {
        // Both edges are capped at the range, so this turns true once the trailing edge reaches
        // it.
        return seen(gameTime, SEEN_TO) >= TremorConfig.COMMON.echo.range.get();
    }

    /** The entities newly reached by the front at {@code gameTime}, each with a jittered hit point. */
    List<Hit> tick(ServerLevel level, long gameTime) {
        double from = seen(gameTime, SEEN_FROM);
        double to = seen(gameTime, SEEN_TO);
        var struck = new ArrayList<Hit>();
        // The box is sized by the leading edge plus CATCH sideways and ±HEIGHT vertically. The
        // distance test below is three-dimensional, though.
        var box = new AABB(center.x() - from - CATCH, center.y() - HEIGHT, center.z() - from - CATCH,
                center.x() + from + CATCH, center.y() + HEIGHT, center.z() + from + CATCH);
        RandomSource rng = level.getRandom();
        for (var entity : level.getEntitiesOfClass(LivingEntity.class, box, Echo::answers)) {
            double d = distance(entity);
            // Skips entities beyond the leading edge and those more than CATCH inside what the
            // trailing edge already swept. Those inside would have been handled on an earlier
            // tick.
            if (d > from || d <= swept - CATCH || met.contains(entity.getUUID())) continue;
            // Grounding is checked on every tick the entity sits between the edges. Being airborne
            // on any of those ticks rules it out.
            if (!grounded(level, entity)) {
                // Not on conducting ground when the front arrives: passed over for good.
                met.add(entity.getUUID());
                continue;
            }
            if (d > to) continue; // not yet reached by the trailing edge; checked again next tick
            met.add(entity.getUUID());
            double phi = rng.nextDouble() * Math.PI * 2;
            // Both angle and radius are uniform, so hit points cluster nearer the entity than a
            // uniform disc would.
            double reach = rng.nextDouble() * FUZZ;
            var at = new Vec3(entity.getX() + Math.cos(phi) * reach, entity.getY(), entity.getZ() + Math.sin(phi) * reach);
            var player = entity instanceof Player p ? p : null;
            struck.add(new Hit(entity, player, at,
                    player != null ? PLAYER : MOB,
                    player != null ? PLAYER_ANGER : 0));
        }
        // swept only grows, even if the configured range shrinks mid-echo.
        swept = Math.max(swept, to);
        return struck;
    }

    /** Returns true only the first time it is called. */
    boolean takeMob() {
        boolean first = !mobHeard;
        mobHeard = true;
        return first;
    }

    /** Living mobs and survival-mode players. */
    private static boolean answers(LivingEntity entity) {
        return entity.isAlive()
                && (entity instanceof Player p ? !p.isSpectator() && !p.isCreative() : entity instanceof Mob);
    }

    /** On the ground, out of water, and not standing on or in insulating blocks. */
    private static boolean grounded(ServerLevel level, LivingEntity entity) {
        if (!entity.onGround() || entity.isInWater()) return false;
        // Sample the block at the feet and the one below.
        var substrate = BlockPos.containing(entity.getX(), entity.getY() + 0.01, entity.getZ());
        return !level.getBlockState(substrate).is(TremorTags.CONDUCTIVITY_INSULATING)
                && !level.getBlockState(substrate.below()).is(TremorTags.CONDUCTIVITY_INSULATING);
    }

    /** Front radius at {@code gameTime} for an edge delayed by {@code late} seconds, capped at the range. */
    private double seen(long gameTime, double late) {
        double wavelength = RippleParams.echo().wavelength();
        // The leading edge has the smaller delay, so it is always farther out than the trailing
        // edge. Example: speed 20, 1 s in, wavelength 8 gives 20·0.9 − 2 = 16 for the leading
        // edge. Early on the result is negative and nothing can be hit.
        return Math.min(TremorConfig.COMMON.echo.range.get(),
                TremorConfig.COMMON.echo.speed.get() * ((gameTime - start) / 20.0 - late) - wavelength / 4);
    }
}
