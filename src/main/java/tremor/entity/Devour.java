package tremor.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.core.math.Vec3;
import tremor.core.motion.Crawler;
import tremor.depth.TrialRules;
import tremor.item.TremorItems;
import tremor.sound.TremorSounds;
import tremor.sound.TrialCues;

/**
 * The ground taking things. Mobs it takes (in quicksand) sink and go into the belly, whole when
 * the belly keeps them, as what they drop otherwise. Things lying on a tremor's hill go down into
 * it, into the belly as their dropper's; a dead player's drops are spared a while. A shard a player
 * throws down rises a little over a mound and is taken: the ground answers ({@link Ritual}).
 *
 * <p>Things a player throws or drops at death are marked with who dropped them, which the trial's
 * swallowing reads too. Displays of what is being eaten are marked {@value #SHOWN}; one that comes
 * back with its chunk is a leftover and is not let in.
 */
public final class Devour {
    /** Who dropped a thing, on the item's own data. */
    static final String DROPPED_BY = "tremor:dropped_by";
    /** When its dropper died, for a thing dropped at death. */
    static final String DIED_AT = "tremor:died_at";
    /** The tag of the displays showing what is eaten. */
    static final String SHOWN = "tremor_devoured";
    /** What a mob going down was before it was stopped, on its own data. */
    static final String SINKING = "tremor:sinking";
    /** Marks a shard held up by the ground, on its own data. */
    static final String FLOATING = "tremor:floating";

    /** Ticks a taken mob sinks before it is gone, and how deep it goes meanwhile. */
    static final int SINK_TICKS = 30;
    static final double SINK_DEPTH = 2.5;
    /** Ticks between two looks for what lies on the tremors' hills. */
    static final int SWEEP_TICKS = 10;
    /** A hill lower than this takes nothing. */
    static final double RISEN = 0.3;
    /** How far over the bump's middle a thing still lies on it. */
    static final double REACH_UP = 1.5;
    /** Ticks a dead player's drops are spared. */
    static final int CLOSE_TICKS = 2400;
    /** A shard counts as come down once on the ground, or after this many ticks in the air. */
    static final int SHARD_LAND_TICKS = 200;
    /** Ticks a shard rises, at this speed (blocks a tick), then hangs until the ground takes it. */
    static final int SHARD_RISE_TICKS = 10;
    static final double SHARD_RISE = 0.03;
    static final int SHARD_TAKE_TICKS = 50;

    /** A mob going down, since a tick, with what it was before it was stopped. */
    private record Taking(Mob mob, long since, boolean noAi, boolean noGravity) {}

    /** A thrown shard, and since when it floats; {@code Long.MIN_VALUE} while it still falls. */
    private static final class Shard {
        final ItemEntity item;
        final UUID player;
        long floating = Long.MIN_VALUE;

        Shard(ItemEntity item, UUID player) {
            this.item = item;
            this.player = player;
        }
    }

    private static final Map<ServerLevel, List<Taking>> TAKING = new HashMap<>();
    /** Mobs being killed under the ground: their drops go into the belly. */
    private static final Set<Mob> KILLING = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final List<Shard> SHARDS = new ArrayList<>();

    private Devour() {}

    /** Whether the ground may take this mob: alive, and not going down already. */
    public static boolean takeable(ServerLevel level, Mob mob) {
        if (!mob.isAlive()) return false;
        for (Taking t : TAKING.getOrDefault(level, List.of())) {
            if (t.mob() == mob) return false;
        }
        return true;
    }

    /** The ground takes the mob: it stops, sinks, and is gone into the belly. */
    public static void take(ServerLevel level, Mob mob) {
        Taking taking = new Taking(mob, level.getGameTime(), mob.isNoAi(), mob.isNoGravity());
        CompoundTag held = new CompoundTag();
        held.putBoolean("no_ai", taking.noAi());
        held.putBoolean("no_gravity", taking.noGravity());
        mob.getPersistentData().put(SINKING, held);
        mob.setNoAi(true);
        mob.setNoGravity(true);
        // Without physics it passes into the ground and does not choke in it.
        mob.noPhysics = true;
        mob.setDeltaMovement(0, 0, 0);
        TAKING.computeIfAbsent(level, l -> new ArrayList<>()).add(taking);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), TremorSounds.PULL.get(), SoundSource.HOSTILE,
                1.0F, 0.8F + level.getRandom().nextFloat() * 0.2F);
        Tremor.LOGGER.info(String.format(Locale.ROOT, "The ground takes a %s at %.0f %.0f %.0f",
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath(), mob.getX(), mob.getY(), mob.getZ()));
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) return;
        long now = level.getGameTime();
        List<Taking> taking = TAKING.get(level);
        if (taking != null) taking.removeIf(t -> sink(level, t, now));
        if (!SHARDS.isEmpty()) SHARDS.removeIf(s -> s.item.level() == level && shard(level, s, now));
        if (now % SWEEP_TICKS == 0 && !TremorSwitch.off(level)) sweep(level, now);
    }

    /** One tick of a mob going down. @return whether it is gone */
    private static boolean sink(ServerLevel level, Taking t, long now) {
        Mob mob = t.mob();
        if (mob.isRemoved() || !mob.isAlive()) return true;
        if (now - t.since() < SINK_TICKS) {
            mob.setDeltaMovement(0, 0, 0);
            mob.setPos(mob.getX(), mob.getY() - SINK_DEPTH / SINK_TICKS, mob.getZ());
            if ((now - t.since()) % 4 == 0) crumble(level, mob.getX(), mob.getY(), mob.getZ(), 4);
            return false;
        }
        String what = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
        if (Belly.keeps(mob)) {
            // Kept as it was, not as it was held going down.
            mob.setNoAi(t.noAi());
            mob.setNoGravity(t.noGravity());
            mob.noPhysics = false;
            mob.getPersistentData().remove(SINKING);
            Belly.keep(level, mob);
            mob.discard();
            Tremor.LOGGER.info("A {} is kept in the belly", what);
        } else {
            // It dies down there; onDrops sends what it drops into the belly.
            KILLING.add(mob);
            try {
                mob.kill();
            } finally {
                KILLING.remove(mob);
            }
            Tremor.LOGGER.info("A {} is gone under the ground", what);
        }
        return true;
    }

    /** One tick of a thrown shard. @return whether it is done with */
    private static boolean shard(ServerLevel level, Shard s, long now) {
        ItemEntity item = s.item;
        if (item.isRemoved()) return true;
        if (s.floating == Long.MIN_VALUE) {
            if (!item.onGround() && item.tickCount < SHARD_LAND_TICKS) return false;
            // The ground answers: the shard rises off it and hangs, and a mound swells under it.
            s.floating = now;
            item.setNoGravity(true);
            item.setNeverPickUp();
            item.getPersistentData().putBoolean(FLOATING, true);
        }
        long since = now - s.floating;
        item.setDeltaMovement(0, since < SHARD_RISE_TICKS ? SHARD_RISE : 0, 0);
        if (since < SHARD_TAKE_TICKS) return false;
        int count = item.getItem().getCount();
        crumble(level, item.getX(), item.getY(), item.getZ(), 8);
        TrialCues.shardTaken(level, item.getX(), item.getY(), item.getZ(), count);
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(s.player);
        // Without its thrower online the ground takes it all the same, but nobody is answered.
        if (player != null) Ritual.shardTaken(level, item, player);
        item.discard();
        return true;
    }

    /** What lies on a risen hill goes down into it. */
    private static void sweep(ServerLevel level, long now) {
        for (TremorRuntime runtime : TremorManager.runtimes(level)) {
            TremorEntity e = runtime.entity();
            if (e == null || e.leaving()) continue;
            Crawler c = e.crawler();
            if (c.diving() || c.amplitude() < RISEN) continue;
            Vec3 at = c.position();
            double reach = e.shape().sigmaSide();
            AABB box = new AABB(at.x() - reach, at.y() - 0.5, at.z() - reach,
                    at.x() + reach, at.y() + REACH_UP + c.amplitude(), at.z() + reach);
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box,
                    i -> i.isAlive() && i.onGround() && !i.isNoGravity())) {
                if (Math.hypot(item.getX() - at.x(), item.getZ() - at.z()) > reach || spared(item, now)) continue;
                swallow(level, item, e);
            }
        }
    }

    /** A dead player's drop, still within its time. */
    private static boolean spared(ItemEntity item, long now) {
        CompoundTag data = item.getPersistentData();
        return data.contains(DIED_AT) && DeathDrops.spared(data.getLong(DIED_AT), now, CLOSE_TICKS);
    }

    private static void swallow(ServerLevel level, ItemEntity item, TremorEntity by) {
        // A filled node bursts where it lay rather than go down whole.
        Traps.lost(item);
        CompoundTag data = item.getPersistentData();
        UUID owner = data.hasUUID(DROPPED_BY) ? data.getUUID(DROPPED_BY) : null;
        Belly.keep(level, item, owner);
        crumble(level, item.getX(), item.getY(), item.getZ(), 6);
        Tremor.LOGGER.info("Tremor #{} takes {} {} into the belly{}", by.instance(), item.getItem().getCount(),
                item.getItem().getHoverName().getString(), owner == null ? "" : " (its dropper's)");
        item.discard();
    }

    /** Dust of the ground under a point. */
    private static void crumble(ServerLevel level, double x, double y, double z, int count) {
        BlockState under = level.getBlockState(BlockPos.containing(x, y - 0.2, z));
        if (under.isAir()) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under), x, y + 0.1, z, count,
                0.3, 0.05, 0.3, 0.05);
    }

    /** A mob dying under the ground drops into the belly. */
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !KILLING.contains(mob)
                || !(mob.level() instanceof ServerLevel level)) return;
        for (ItemEntity drop : event.getDrops()) Belly.keep(level, drop, null);
        event.setCanceled(true);
    }

    /** A dead player's drops are marked as theirs, and when they died. */
    public static void onPlayerDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) return;
        long now = player.serverLevel().getGameTime();
        for (ItemEntity drop : event.getDrops()) {
            CompoundTag data = drop.getPersistentData();
            data.putUUID(DROPPED_BY, player.getUUID());
            data.putLong(DIED_AT, now);
        }
    }

    /** A thrown thing is marked as the thrower's; a thrown shard is watched till the ground takes it. */
    public static void onToss(ItemTossEvent event) {
        ItemEntity item = event.getEntity();
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(item.level() instanceof ServerLevel level)) return;
        item.getPersistentData().putUUID(DROPPED_BY, player.getUUID());
        // In a trial the swallowing takes what is thrown.
        if (item.getItem().is(TremorItems.SHARD.get()) && !TrialRules.in(level) && !TremorSwitch.off(level)) {
            SHARDS.add(new Shard(item, player.getUUID()));
        }
    }

    /** A display of something being eaten that comes back with its chunk is a leftover: not let in. */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()) letGo(event.getEntity());
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Display shown
                && shown.getTags().contains(SHOWN)) {
            event.setCanceled(true);
        }
    }

    /** A mob or shard saved while the ground held it comes back as it was. */
    private static void letGo(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        if (entity instanceof Mob mob && data.contains(SINKING)) {
            CompoundTag held = data.getCompound(SINKING);
            mob.setNoAi(held.getBoolean("no_ai"));
            mob.setNoGravity(held.getBoolean("no_gravity"));
            data.remove(SINKING);
        } else if (entity instanceof ItemEntity item && data.contains(FLOATING)) {
            item.setNoGravity(false);
            item.setDefaultPickUpDelay();
            data.remove(FLOATING);
        }
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        TAKING.clear();
        KILLING.clear();
        SHARDS.clear();
    }
}
