/*
 * Marks arrows as resonance arrows and drives their server-side effects: a sound when one joins a
 * level and when a bow is drawn with one, a ring of dust while it flies, and on impact a resonance
 * against nearby creatures, a ground pulse, sounds and a status effect. Flying arrows and live
 * pulses are kept per ServerLevel in two static maps; the level tick prunes and ages them, and
 * server stop clears both. Each pulse is sent to players in range as a shape once per player plus
 * a state, resent every sync interval, and ended with an absent state when it runs out.
 */
package tremor.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

import tremor.Tremor;
import tremor.config.TremorConfig;
import tremor.core.behavior.Stage;
import tremor.core.shape.BumpParams;
import tremor.core.shape.RippleParams;
import tremor.effect.TremorEffects;
import tremor.hearing.VibrationListener;
import tremor.item.TremorItems;
import tremor.lair.MiniTremor;
import tremor.network.TremorShapePayload;
import tremor.network.TremorStatePayload;
import tremor.sound.TremorSounds;

public final class ResonanceArrows {

    /** The entity tag that marks an arrow as a resonance arrow. */
    public static final String TAG = "tremor_resonance";

    /**
     * Impact radii: both go to Listeners.resonate, and CREATURE_RADIUS also to
     * StalactiteCrawlers.resonate.
     */
    static final double SIGNAL_RADIUS = 4.0;
    static final double CREATURE_RADIUS = 2.2;

    /**
     * Passed to VibrationListener.resonance, which only runs for a block hit that struck nothing.
     */
    static final double LOUDNESS = 10.0;

    private static final DustParticleOptions LIGHT =
            new DustParticleOptions(new Vector3f(0.72f, 0.45f, 1f), 0.9f);
    /**
     * Arrows registered on join and pruned each level tick once removed; keyed by level so each
     * level's tick walks only its own arrows.
     */
    private static final Map<ServerLevel, Set<AbstractArrow>> FLYING = new HashMap<>();


    /** How tall the little piston rises, in blocks. */
    private static final double PULSE_HEIGHT = 0.02;

    private ResonanceArrows() {
    }

    /**
     * Returns the same arrow so a spawn call can chain it; the tag is what makes onEntityJoin
     * register it.
     */
    public static <T extends AbstractArrow> T mark(T arrow) {
        arrow.addTag(TAG);
        return arrow;
    }

    /**
     * The instanceof check is what lets onEntityJoin cast to AbstractArrow: a non-arrow carrying
     * the tag is ignored.
     */
    static boolean marked(Entity entity) {
        return entity instanceof AbstractArrow && entity.getTags().contains(TAG);
    }

    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (marked(event.getEntity())) {
            // The set is made lazily on a level's first arrow; being a set, an arrow joining twice
            // is held once.
            FLYING.computeIfAbsent(level, l -> new HashSet<>())
                    .add((AbstractArrow) event.getEntity());
            var arrow = event.getEntity();
            level.playSound(null, arrow.getX(), arrow.getY(), arrow.getZ(),
                    TremorSounds.RESONANCE_FLIGHT.get(), SoundSource.PLAYERS,
                    0.9f, 0.95f + level.getRandom().nextFloat() * 0.1f);
        }

    }

    /**
     * Pulses are aged before the flying check, so they run out even when no arrow is in the air.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        tickPulses(level);

        var flying = FLYING.get(level);
        if (flying == null || flying.isEmpty()) return;
        // Pruning comes before the even-tick check, so removed arrows leave the set on every tick.
        flying.removeIf(Entity::isRemoved);
        // Rings and hisses happen only on even game ticks, halving the particles sent.
        if (level.getGameTime() % 2 != 0) return;

        for (var arrow : flying) {
            var v = arrow.getDeltaMovement();
            // A squared speed of 1.0E-4 is 0.01 blocks per tick; below that the velocity is too
            // small to serve as the ring's axis.
            if (v.lengthSqr() > 1.0E-4) {
                ring(level, arrow.position(),
                        new tremor.core.math.Vec3(v.x, v.y, v.z), 0.35, 6);
            }
            // the hiss of cutting the air, heard a little way off
            if (v.lengthSqr() > 0.04 && level.getGameTime() % 10 == 0) {
                // A squared speed above 0.04 means faster than 0.2 blocks per tick; with the
                // modulo 10 gate each fast arrow hisses at most every ten ticks.
                level.playSound(null, arrow.getX(), arrow.getY(), arrow.getZ(),
                        TremorSounds.RESONANCE_FLIGHT.get(), SoundSource.PLAYERS,
                        0.35f, 0.9f + level.getRandom().nextFloat() * 0.2f);
            }
        }
    }

    public static void onImpact(ProjectileImpactEvent event) {
        var projectile = event.getProjectile();
        if (!(projectile.level() instanceof ServerLevel level)) return;
        if (!marked(projectile)) return;

        var hit = event.getRayTraceResult();
        var at = hit.getLocation();
        var where = new tremor.core.math.Vec3(at.x, at.y, at.z);

        // The non-short-circuit | makes all three resonate calls run even when an earlier one
        // already returned true.
        boolean struck = Listeners.resonate(level, where, SIGNAL_RADIUS, CREATURE_RADIUS)
                | StalactiteCrawlers.resonate(level, where, CREATURE_RADIUS)
                | MiniTremor.resonate(level, at);
        // On a block hit the pulse sits at the struck block's centre, facing out of the hit face;
        // a hit on top of block (3, 64, 7) gives centre (3.5, 64.5, 7.5) and normal (0, 1, 0).
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos b = block.getBlockPos();
            var n = block.getDirection().getNormal();
            pulse(level, new tremor.core.math.Vec3(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5),
                    new tremor.core.math.Vec3(n.getX(), n.getY(), n.getZ()));
        } else {
            // Not a block: the ring rises from the block just below the hit, facing up
            var b = BlockPos.containing(at.x, at.y - 0.5, at.z);
            // A hit at y 70.2 looks at y 69.7, so block 69 and a centre at y 69.5.
            pulse(level, new tremor.core.math.Vec3(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5),
                    tremor.core.math.Vec3.UNIT_Y);
        }


        // One pitch between 0.95 and 1.05 is shared by every sound of this impact.
        float pitch = 0.95f + level.getRandom().nextFloat() * 0.1f;
        if (struck) {
            level.playSound(null, at.x, at.y, at.z,
                    TremorSounds.RESONANCE_SOAK.get(), SoundSource.PLAYERS, 1.6f, pitch);
        } else {
            // nobody there: the arrow rings on its own, and through the
            // ground too when it hit a block
            level.playSound(null, at.x, at.y, at.z,
                    TremorSounds.RESONANCE_HIT.get(), SoundSource.PLAYERS, 1.6f, pitch);
            // and the arrow head's own bright ring above
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 0.6f);
            if (hit.getType() == HitResult.Type.BLOCK) {
                level.playSound(null, at.x, at.y, at.z,
                        TremorSounds.RESONANCE_GROUND.get(), SoundSource.PLAYERS, 1.4f, pitch);
            }
        }

        // Any living entity that is hit gets the effect, whether or not anything resonated.
        if (hit instanceof EntityHitResult struckEntity
                && struckEntity.getEntity() instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(TremorEffects.RESONANCE, TremorEffects.RESONANCE_TICKS));
        }

        // On a block hit the arrow is discarded and the event canceled, so no arrow is left in the
        // block and the normal impact handling is stopped; entity hits go on as usual.
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult blockHit) {
            // only a miss raises a ground disturbance of its own
            if (!struck) {
                VibrationListener.resonance(
                        level, blockHit.getBlockPos(), LOUDNESS);
            }
            projectile.discard();
            event.setCanceled(true);
        }

        Tremor.LOGGER.info("A resonance arrow strikes at {} in {}: {}",
                String.format(Locale.ROOT, "%.1f %.1f %.1f", at.x, at.y, at.z),
                level.dimension().location(),
                struck ? "it struck the small ones"
                        : hit.getType() == HitResult.Type.BLOCK ? "a miss rings through the ground" : "an entity");

    }

    /**
     * getProjectile picks the ammo this weapon would fire, so the draw sound plays only when that
     * is a resonance arrow.
     */
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!(event.getItem().getItem() instanceof ProjectileWeaponItem)) return;
        if (!player.getProjectile(event.getItem()).is(TremorItems.RESONANCE_ARROW.get())) return;

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                TremorSounds.RESONANCE_DRAW.get(), SoundSource.PLAYERS,
                0.6f, 0.95f + level.getRandom().nextFloat() * 0.1f);

    }

    /**
     * Both maps are keyed by ServerLevel, so clearing them keeps no level of a stopped server
     * alive.
     */
    public static void onServerStopped(ServerStoppedEvent event) {
        FLYING.clear();
        PULSES.clear();
    }

    private static final Map<ServerLevel, List<Pulse>> PULSES = new HashMap<>();

    /**
     * One ground pulse: its instance id comes from MinorIds, ticks is its age, and told records
     * who already has its shape.
     */
    private static final class Pulse {
        final int instance;
        final tremor.core.math.Vec3 center;
        final tremor.core.math.Vec3 normal;
        final int lasts;
        int ticks;
        final Set<UUID> told = new HashSet<>();

        Pulse(tremor.core.math.Vec3 center, tremor.core.math.Vec3 normal, boolean call) {
            this.instance = call ? MinorIds.nextCall() : MinorIds.nextPulse();
            this.center = center;
            this.normal = normal;
            // a call lasts as long as its own ripple; a strike, PULSE_TICKS
            this.lasts = call ? (int) Math.ceil(RippleParams.call().duration() * 20) : ResonanceArrows.PULSE_TICKS;
        }
    }

    /** How long a strike's pulse lasts, in ticks. */
    static final int PULSE_TICKS = 28;

    public static void pulse(ServerLevel level, tremor.core.math.Vec3 center, tremor.core.math.Vec3 normal) {
        pulse(level, center, normal, false);
    }

    static void callRing(ServerLevel level, tremor.core.math.Vec3 center, tremor.core.math.Vec3 normal) {
        pulse(level, center, normal, true);
    }

    /**
     * The new pulse is sent at once, so players see it on the impact tick rather than the next.
     */
    private static void pulse(ServerLevel level, tremor.core.math.Vec3 center, tremor.core.math.Vec3 normal,
                              boolean call) {
        var p = new Pulse(center, normal, call);
        PULSES.computeIfAbsent(level, l -> new ArrayList<>()).add(p);
        sendPulse(level, p);
    }

    /**
     * With PULSE_TICKS 28 and a sync interval of 10, a strike is resent at ticks 10 and 20 and
     * sent absent to the whole dimension at tick 28, which also drops it.
     */
    private static void tickPulses(ServerLevel level) {
        var pulses = PULSES.get(level);
        if (pulses == null || pulses.isEmpty()) return;
        pulses.removeIf(p -> {
            p.ticks++;
            if (p.ticks >= p.lasts) {
                // out of the ground for good
                PacketDistributor.sendToPlayersInDimension(level,
                        TremorStatePayload.absent(p.instance, level.getGameTime()));
                return true;
            }
            if (p.ticks % TremorConfig.COMMON.syncInterval.get() == 0) {
                // resend, so players who came into range since see it too
                sendPulse(level, p);
            }
            return false;
        });
    }

    private static void sendPulse(ServerLevel level, Pulse p) {
        // Any vector perpendicular to the normal serves as forward; the pulse is a flat bump with
        // no heading.
        var forward = p.normal.anyPerpendicular().normalize();
        var state = new TremorStatePayload(p.instance, true, level.getGameTime(),
                p.center, p.normal, forward, tremor.core.math.Vec3.ZERO,
                (float) PULSE_HEIGHT, 0f, Stage.HUNTING, p.ticks, 0f, null);


        double range = TremorConfig.COMMON.syncRange.get();
        for (ServerPlayer player : level.players()) {
            // Comparing squared distances spares a square root per player.
            if (player.distanceToSqr(p.center.x(), p.center.y(), p.center.z()) > range * range) continue;

            // each player gets the shape once: the default bump, scaled down
            // and flattened so it reads as a ground disturbance
            if (p.told.add(player.getUUID())) {
                PacketDistributor.sendToPlayer(player,
                        new TremorShapePayload(p.instance, BumpParams.defaults().scaled(0.3).withAmplitude(PULSE_HEIGHT)));
            }
            // The state goes to each in-range player on every send, while the shape goes only
            // once.
            PacketDistributor.sendToPlayer(player, state);
        }
    }

    /**
     * A small ring around {@code center} in the plane perpendicular to
     * {@code axis}.
     */
    private static void ring(ServerLevel level, Vec3 center, tremor.core.math.Vec3 axis,
                             double radius, int points) {
        // u and w, both perpendicular to the axis and to each other, span the ring's plane; with 6
        // points they sit every 60 degrees at radius 0.35.
        var n = axis.normalize();
        var u = n.anyPerpendicular().normalize();
        var w = n.cross(u);
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            var p = u.scale(Math.cos(a) * radius).add(w.scale(Math.sin(a) * radius));
            // One particle per point with no spread and no speed, so each stays where it is
            // placed.
            level.sendParticles(LIGHT, center.x + p.x(), center.y + p.y(), center.z + p.z(),
                    1, 0, 0, 0, 0);
        }
    }
}
