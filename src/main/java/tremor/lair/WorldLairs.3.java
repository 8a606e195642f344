package tremor.lair;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.advancement.TremorTriggers;
import tremor.block.LairVeinBlock;
import tremor.block.TremorBlocks;
import tremor.core.behavior.TrapRules;
import tremor.core.lair.Grip;
import tremor.core.lair.LairShape;
import tremor.core.lair.RaidRules;
import tremor.network.TremorLairPayload;
import tremor.sound.TremorSounds;

/**
 * Lairs that were made in a world, kept live from their {@link WorldLairData}.
 */
public final class WorldLairs {

    /** Where a live lair is in its raid. */
    enum Phase {
        ASLEEP, RAID, LOOSE, ESCAPE, CLOSING, SPENT
    }

    private static final List<Forming> FORMING = new ArrayList<>();

    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();

    private static final List<Slide> SLIDES = new ArrayList<>();

    private static final List<Waiting> WAITING = new ArrayList<>();

    private static final Map<UUID, long[]> STEPS = new HashMap<>();

    static final Map<String, ServerPlayer> STAND_INS = new HashMap<>();

    /** Spawns the heart's sleepers when a player comes near the heart and none are left, and each sentry
     *  when a player comes near its spot; despawns them again once nobody is near. */
    private static void sleepers(ServerLevel level, WorldLairData.Lair lair, Live live) {
        LairShape shape = live.shape;
        // The heart is the last chamber, and sleepers whose chamber is that index belong to it.
        int heart = shape.chambers.size() - 1;
        double[] mid = middle(lair);
        // Removed entities are dropped first, so killed heart sleepers let a new round come once
        // all are gone.
        live.sleepers.removeIf(sleeper -> sleeper.isRemoved());
        live.sentries.values().removeIf(sentry -> sentry.isRemoved());

        // the heart's sleepers come all at once, and only when none of them are left
        boolean round = live.sleepers.isEmpty()
                && playerWithin(level, mid[0], lair.y + shape.heart.y, mid[1], 48.0);

        for (int i = 0; i < shape.sleepers.size(); i++) {
            int[] s = shape.sleepers.get(i);
            // Spots are centred on the block in x and z. y is the block's bottom.
            double x = lair.x + s[0] + 0.5;
            double y = lair.y + s[1];
            double z = lair.z + s[2] + 0.5;

            // A heart sleeper waits for the whole round. A sentry spawns only if its slot is empty
            // and a player is within 48 of its spot.
            if (s[3] == heart ? round
                    : !live.sentries.containsKey(i) && playerWithin(level, x, y, z, 48.0)) {
                SleeperEntity sleeper = LairEntities.SLEEPER.get().create(level);
                if (sleeper == null) {
                    // A failed create stops spawning for this call. The rest are tried on the next
                    // call.
                    return;
                }

                sleeper.lair = lair.id;
                sleeper.index = i;
                sleeper.homeX = x;
                sleeper.homeY = y;
                sleeper.homeZ = z;
                sleeper.moveTo(x, y, z);
                level.addFreshEntity(sleeper);
                if (s[3] == heart) {
                    live.sleepers.add(sleeper);
                } else {
                    live.sentries.put(i, sleeper);
                }
            }
        }

        // a sentry with nobody near its spot goes
        live.sentries.values().removeIf(sentry -> {
            // Sentries spawn within 48 blocks but go only past 64. A player standing near the edge
            // then does not make a sentry spawn and vanish every call.
            if (playerWithin(level, sentry.homeX, sentry.homeY, sentry.homeZ, 64.0))
                return false;

            sentry.discard();
            return true;
        });

        // The heart's sleepers use the same 48-spawn, 64-despawn gap.
        if (!live.sleepers.isEmpty() && !playerWithin(level, mid[0], lair.y + shape.heart.y, mid[1], 64.0)) {
            live.sleepers.forEach(sleeper -> sleeper.discard());
            live.sleepers.clear();
        }
    }

    /**
     * One heartbeat: during a raid a thump louder and higher with the stage, otherwise a warden's heartbeat;
     * the socket's veins pulse and oiled-stone dust puffs up at the heart.
     */
    static void beat(ServerLevel level, WorldLairData.Lair lair, Live live, int stage, boolean raid) {
        BlockPos heart = heart(lair);
        // Nothing plays or pulses once the heart block is gone.
        if (!level.getBlockState(heart).is(TremorBlocks.LAIR_HEART.get())) {
            return; // the heart is gone
        }

        if (raid) {
            // For example, stage 2 gives volume 1.9 and pitch 0.65.
            level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE,
                    1.2f + 0.35f * stage, 0.55f + 0.05f * stage);
        } else {
            level.playSound(null, heart, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 0.8f, 0.55f);
        }

        for (int[] cell : live.shape.socket) {
            LairVeinBlock.pulse(level, at(lair, cell[0], cell[1], cell[2]));
        }
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, TremorBlocks.OILED_STONE.get().defaultBlockState()),
                heart.getX() + 0.5, heart.getY() + 0.05, heart.getZ() + 0.5,
                raid ? 6 : 2, 0.9, 0.05, 0.9, 0.05);
    }

    /**
     * Sends the lair's stain and its heart's state to every player near it, remembering the front and grip
     * that were told.
     */
    static void tell(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        live.told = front(live, now);
        live.gripTold = Grip.pack(live.cracks, lair.crumbled);

        // The stain: full while the lair lives; once spent, it shrinks away over 100 ticks from when the
        // lair was over, or is not shown at all if it has no such time.
        float r0 = lair.spent ? (live.overAt > 0L ? 7.5f : 0.0f) : 7.5f;
        float r1 = lair.spent ? 0.0f : 7.5f;
        long t0 = lair.spent && live.overAt > 0L ? live.overAt : now - 1L;
        long t1 = lair.spent && live.overAt > 0L ? live.overAt + 100L : now;
        // One payload id per lair, kept negative, for example lair 7 gives -1_000_007.
        int id = -1_000_000 - lair.id;
        TremorLairPayload stain = new TremorLairPayload(0, id,
                lair.x + 0.5, lair.y - 1, lair.z + 0.5, lair.seed, r0, t0, r1, t1, 0, 0.0f,
                2);

        // The heart: its stage and beat are only sent while the heart block still stands.
        boolean beats = level.getBlockState(heart(lair)).is(TremorBlocks.LAIR_HEART.get());
        // Stage -1 and beat length 0 mark a heart block that is gone. Long.MIN_VALUE marks a lair
        // that has not been won.
        TremorLairPayload heart = TremorLairPayload.heart(id, lair.x, lair.y, lair.z, lair.seed,
                lair.chambers, lair.sleepers, lair.sentries, lair.caches, beats ? live.stage : -1,
                live.nextBeat, beats ? TrapRules.beatTicks(live.stage) : 0, (float) live.told, live.gripTold,
                RaidRules.moreFingers(lair.failed), lair.spent && lair.won ? lair.wonAt : Long.MIN_VALUE);

        for (ServerPlayer player : level.players()) {
            if (about(lair, player.getX(), player.getZ(), 192.0)) {
                PacketDistributor.sendToPlayer(player, stain);
                PacketDistributor.sendToPlayer(player, heart);
            }
        }
    }

    private static void forget(Live live) {
        if (live.bar != null) {
            live.bar.removeAllPlayers();
            live.bar = null;
        }
        for (SleeperEntity sleeper : live.sleepers) {
            sleeper.discard();
        }
        live.sleepers.clear();
        for (SleeperEntity sleeper : live.sentries.values()) {
            sleeper.discard();
        }
        live.sentries.clear();
        for (MiniTremor mini : live.minis) {
            mini.discard();
        }
        live.minis.clear();
    }

    /**
     * Static state would otherwise carry over into the next server started in the same process.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        LIVE.clear();
        NEXT_LOOK.clear();
        STEPS.clear();
        STAND_INS.clear();
        SLIDES.clear();
        WAITING.clear();
        FORMING.clear();
    }

    /** Whether another small one may come up for this player: fewer than three of them within 24 blocks of
     *  the player and fewer than eight in all. */
    private static boolean roomFor(Live live, ServerPlayer player) {
        live.minis.removeIf(mini -> mini.isRemoved());
        // Squared distances are compared: 24 × 24 = 576.
        long near = live.minis.stream().filter(mini -> mini.distanceToSqr(player) < 24.0 * 24.0).count();
        return near < 3 && live.minis.size() < 8;
    }

    /**
     * A player touched the block at {@code pos}. If it is a formed lair's heart and the lair is asleep, its
     * raid starts. Returns whether the block was a formed lair's heart.
     */
    public static boolean touch(ServerLevel level, BlockPos pos, ServerPlayer player) {
        for (WorldLairData.Lair lair : WorldLairData.get(level).lairs()) {
            if (!lair.formed || !heart(lair).equals(pos)) {
                continue;
            }

            Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(lair.id);
            if (live != null && live.phase == Phase.ASLEEP && !player.isSpectator()) {
                start(level, lair, live, player, level.getGameTime());
            }
            // True for any formed lair's heart, even when the raid did not start.
            return true;
        }
        return false;
    }

    private static void start(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer player, long now) {
        // Returning here leaves the lair ASLEEP. touch still reports the heart.
        if (TremorSwitch.peaceful(level)) {
            return; // no raids in peaceful
        }

        live.phase = Phase.RAID;
        live.runner = player.getUUID();
        live.start = now;
        live.round = 0;
        live.wave = 1;
        // The first wave comes 160 ticks after the touch.
        live.waveAt = now + 160L;
        live.side = -1;
        live.nextBeat = now;
        live.stage = RaidRules.stage(0);
        LairShape shape = live.shape;
        long seed = lair.seed; // captured for the background task
        // start returns before Starts.of finishes; live.starts holds the pending result. The task
        // reads only the shape and seed taken above, never live itself.
        live.starts = CompletableFuture.supplyAsync(() -> Starts.of(shape, seed), Util.backgroundExecutor());
        regrip(level, lair, live);
        // tell reads stage and nextBeat, so it must come after they are set above.
        tell(level, lair, live, now);

        BlockPos heart = heart(lair);
        level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE, 3.0f, 0.45f);
        level.playSound(null, heart, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 2.0f, 0.6f);

        for (SleeperEntity sleeper : live.sleepers) {
            sleeper.stir(now);
        }

        // the world's water and lava out of its air
        int[] dried = dry(level, lair, live.shape);

        // Blocks in its air that the lair did not put there: the world's natural ones are carved away (but
        // not in the socket), anything else is kept as placed. The cache pockets are left alone.
        Set<Long> socket = new HashSet<>();
        live.shape.socket.forEach(cell -> socket.add(LairShape.key(cell[0], cell[1], cell[2])));
        int cleared = 0;
        for (long key : live.shape.air.keySet()) {
            int[] cell = LairShape.cell(key);
            BlockPos pos = at(lair, cell[0], cell[1], cell[2]);
            BlockState state = level.getBlockState(pos);
            // A cell counts as a cache pocket when it is within 2 on every axis of a cache, so
            // each cache keeps a 5×5×5 cube.
            boolean pocket = live.shape.caches.stream().anyMatch(cache -> Math.abs(cache[0] - cell[0]) <= 2
                    && Math.abs(cache[1] - cell[1]) <= 2 && Math.abs(cache[2] - cell[2]) <= 2);
            if (pocket || state.isAir() || !state.getFluidState().isEmpty() || live.placed.containsKey(pos)) {
                continue; // a cache pocket, already air, wet, or already kept as placed
            }

            // Oiled stone is the one mod block that falls through to the natural and carvable
            // checks below.
            if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("tremor")
                    && !state.is(TremorBlocks.OILED_STONE.get())) {
                continue; // the mod's own blocks, other than oiled stone
            }

            // A block that is not natural is only recorded with the time it was found. It is not
            // removed.
            if (!natural(state)) {
                live.placed.put(pos, now);
            } else if (!socket.contains(key) && carvable(level, pos, state)) {
                // Flag 18 is update-clients plus known-shape: clients see the change, but
                // neighbours get no shape updates. Cells below the lair's origin become cave air.
                level.setBlock(pos, (cell[1] < 0 ? Blocks.CAVE_AIR : Blocks.AIR).defaultBlockState(), 18);
                cleared++;
            }
        }

        Tremor.LOGGER.info("Lair #{}: {} touched its heart; the raid begins ({} fingers of the grip, a wave each; "
                + "{} things put in it to eat; {} blocks of the world's in its way gone; "
                + "{} cells of its air wet with the world's water or lava dried, {} sources of it gone, "
                + "{} of its walls it poured in by sealed)",
                lair.id, player.getGameProfile().getName(), live.fingers.size(), live.placed.size(), cleared,
                dried[0], dried[1], dried[2]);

        // The toucher gets the trigger even if in() would not count them.
        List<ServerPlayer> in = party(level, lair, live);
        in.add(player);
        for (ServerPlayer watching : in) {
            TremorTriggers.fire(TremorTriggers.RAID, watching);
        }
        status(level, "worldlair: RAID");
    }

    /**
     * Dries the world's water and lava out of a formed, unspent lair's air, logging what went with the
     * reason given.
     */
    private static void clearAir(ServerLevel level, WorldLairData.Lair lair, Live live, String why) {
        if (lair.formed && !lair.spent) {
            int[] dried = dry(level, lair, live.shape);
            if (dried[0] > 0) {
                Tremor.LOGGER.info("Lair #{}: {} cells of the world's water or lava gone from its air ({}), {} sources of it gone, {} of its walls it poured in by sealed",
                        lair.id, dried[0], why, dried[1], dried[2]);
            }
        }
    }

    /**
     * Flood-fills the liquid in the lair's air and connected to it, up to 4096 blocks. If the fill ran out
     * before that, all of the liquid goes; otherwise only the liquid in the air goes and the blocks where
     * outside liquid touches it are sealed. Returns the wet cells of the air, the sources removed and the
     * blocks sealed.
     */
    private static int[] dry(ServerLevel level, WorldLairData.Lair lair, LairShape shape) {
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        List<BlockPos> wet = new ArrayList<>();
        List<BlockPos> sources = new ArrayList<>();
        List<BlockPos> inlets = new ArrayList<>();
        for (long key : shape.air.keySet()) {
            int[] cell = LairShape.cell(key);
            BlockPos pos = at(lair, cell[0], cell[1], cell[2]);
            // Only loaded blocks are looked at or changed, here and in the fill, so a lair at a
            // chunk edge is dried only where its chunks are loaded.
            if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof LiquidBlock) {
                wet.add(pos);
                seen.add(pos);
                open.add(pos);
            }
        }

        // The fill stops at 4096 seen blocks. If it stops there, open is left non-empty, and that
        // is how the code below tells a small body of liquid from a large one.
        while (!open.isEmpty() && seen.size() < 4096) {
            BlockPos pos = open.poll();
            // An inlet is only recorded from a block inside the air. So inlets are outside liquid
            // blocks directly against an air cell, not ones further out.
            boolean inside = shape.air.containsKey(LairShape.key(pos.getX() - lair.x, pos.getY() - lair.y, pos.getZ() - lair.z));
            for (Direction side : Direction.values()) {
                BlockPos n = pos.relative(side);
                if (seen.contains(n) || !level.isLoaded(n) || !(level.getBlockState(n).getBlock() instanceof LiquidBlock)) {
                    continue;
                }

                seen.add(n);
                open.add(n);

                if (!shape.air.containsKey(LairShape.key(n.getX() - lair.x, n.getY() - lair.y, n.getZ() - lair.z))) {
                    if (inside) {
                        inlets.add(n); // outside liquid right against the lair's air
                    }
                    if (level.getFluidState(n).isSource()) {
                        sources.add(n);
                    }
                }
            }
        }

        // A body of liquid small enough to fill is removed whole; a larger one is sealed off where it meets
        // the air, and only the air itself is dried.
        boolean few = open.isEmpty();
        for (BlockPos pos : few ? List.<BlockPos>of() : inlets) {
            level.setBlock(pos, sealing(level, pos), 3);
        }
        for (BlockPos pos : few ? seen : wet) {
            level.setBlock(pos, (pos.getY() < lair.y ? Blocks.CAVE_AIR : Blocks.AIR).defaultBlockState(),
                    3);
        }
        return new int[]{wet.size(), few ? sources.size() : 0, few ? 0 : inlets.size()};
    }

    /** The runner, if they are still in the lair. */
    static ServerPlayer runner(ServerLevel level, WorldLairData.Lair lair, Live live) {
        ServerPlayer player = live.runner == null ? null : level.getServer().getPlayerList().getPlayer(live.runner);
        return in(level, lair, live, player) ? player : null;
    }

    /** Whether a player counts as in the lair: alive, in this level, not a spectator, and within 40 blocks
     *  of its middle across, near its shape, or, while it is loose or escaping, inside its wider reach. */
    static boolean in(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer player) {
        if (player == null || !player.isAlive() || player.level() != level || player.isSpectator()) {
            return false;
        }
        double[] mid = middle(lair);
        boolean out = live.phase == Phase.LOOSE || live.phase == Phase.ESCAPE;
        // Counted when within 40 blocks across of the middle, or when level() finds a route point
        // within 8, or, only while LOOSE or ESCAPE, when inside the wider reach.
        return Math.hypot(player.getX() - mid[0], player.getZ() - mid[1]) <= 40.0
                || level(lair, live.shape, player.getX(), player.getY(), player.getZ(), 8.0) != Integer.MIN_VALUE
                || out && reach(lair, live.shape, 16.0, 48.0).contains(player.position());
    }

    /** The level's players plus the stand-ins. */
    static List<ServerPlayer> players(ServerLevel level) {
        // A fresh list, so callers can remove from it without touching the level's own list.
        List<ServerPlayer> all = new ArrayList<>(level.players());
        all.addAll(STAND_INS.values());
        return all;
    }

    /** Who counts as in the lair right now. */
    static List<ServerPlayer> party(ServerLevel level, WorldLairData.Lair lair, Live live) {
        List<ServerPlayer> all = players(level);
        all.removeIf(player -> !in(level, lair, live, player));
        return all;
    }

    /** The player in the lair nearest to {@code at}, or null if nobody is in it. */
    static ServerPlayer nearest(ServerLevel level, WorldLairData.Lair lair, Live live, Vec3 at) {
        return party(level, lair, live).stream()
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(at))).orElse(null);
    }

    /**
     * Picks who carries the raid on, by {@link RaidRules#runner} over who is in the lair and how far each is
     * from its heart. If that is somebody other than the runner, they become the runner. Null when nobody is
     * picked.
     */
    static ServerPlayer goesOn(ServerLevel level, WorldLairData.Lair lair, Live live) {
        List<ServerPlayer> all = players(level);
        boolean[] in = new boolean[all.size()];
        double[] toHeart = new double[all.size()];
        int runner = -1;
        Vec3 heart = Vec3.atCenterOf(heart(lair));
        for (int i = 0; i < all.size(); i++) {
            in[i] = in(level, lair, live, all.get(i));
            toHeart[i] = all.get(i).position().distanceTo(heart);
            // Only the first entry with the runner's UUID is used.
            if (runner < 0 && all.get(i).getUUID().equals(live.runner)) {
                runner = i;
            }
        }
        int i = RaidRules.runner(runner, in, toHeart);
        // No one picked gives null. The same runner is returned with no log or status.
        if (i < 0 || i == runner) {
            return i < 0 ? null : all.get(i);
        }
        ServerPlayer next = all.get(i);
        live.runner = next.getUUID();
        Tremor.LOGGER.info("Lair #{}: its player is gone, dead or far; {} goes on with the raid",
                lair.id, next.getGameProfile().getName());
        status(level, "worldlair: RUNNER " + next.getGameProfile().getName());
        return next;
    }

    /** The player a small one goes after: the nearest one in its lair while the lair is raided or escaping. */
    static ServerPlayer prey(ServerLevel level, MiniTremor mini) {
        Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(mini.lair);
        WorldLairData.Lair lair = live == null ? null : WorldLairs.lair(level, live.id);
        // Null unless a lair is found and its phase is RAID or ESCAPE.
        return lair == null || live.phase != Phase.RAID && live.phase != Phase.ESCAPE ? null
                : nearest(level, lair, live, mini.position());
    }

    /** Once a second each small one targets the nearest player in the lair. */
    static void hunt(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // Only every 20th tick, once a second.
        if (now % 20 != 0) {
            return;
        }
        for (MiniTremor mini : live.minis) {
            ServerPlayer near = nearest(level, lair, live, mini.position());
            // With nobody in the lair, the small one keeps its old target.
            if (near != null) {
                mini.target = near.getUUID();
            }
        }
    }

    /**
     * Buries the small ones the closing has reached, retargets the rest, and, when it is time and there is
     * room, brings a new small one up on the route 10 to 14 points ahead of the player, a little off to one
     * side, unless a player stands right there.
     */
    static void ambush(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer player, long now) {
        live.minis.removeIf(Entity::isRemoved);

        // a small one behind the front, or inside a solid block in the lair's air, sinks away
        for (MiniTremor mini : live.minis) {
            BlockPos c = mini.blockPosition();
            int at = level(lair, live.shape, mini.getX(), mini.getY(), mini.getZ(), 4.0);
            // The small one is reached either when it is on a route point at or behind the front
            // (-1 and MIN_VALUE mean no point) or when it stands in a lair air cell that now has a
            // collision shape.
            boolean reached = at != Integer.MIN_VALUE && at != -1 && at <= live.front
                    || live.shape.air(c.getX() - lair.x, c.getY() - lair.y, c.getZ() - lair.z)
                            && !level.getBlockState(c).getCollisionShape(level, c).isEmpty();
            // Only a small one whose state() is 0 is sunk.
            if (reached && mini.state() == 0) {
                mini.sinkAway();
                Tremor.LOGGER.info("Lair #{}: the closing buries a small one on the way at point {}",
                        lair.id, at);
            }
        }

        hunt(level, lair, live, now);

        // how many are in the lair sets the cap and the gap between ambushes
        int players = party(level, lair, live).size();

        LairShape shape = live.shape;
        int at = shape.chased(player.getX() - lair.x, player.getY() - lair.y, player.getZ() - lair.z, 6.0);
        // The spawn point is 10 to 14 route points ahead of the player.
        int ahead = at + 10 + level.random.nextInt(5);
        // No ambush before ambushAt, at the cap, when the player is off the route or before its
        // foot, when the spot is within 12 points of the route's end (ahead + 1 must exist), or
        // when the spot is already behind the front.
        if (now < live.ambushAt
                || live.minis.size() >= RaidRules.ambushMost(players)
                || at == -1 || at < shape.foot
                || ahead >= shape.route.size() - 12
                || ahead <= live.front) {
            return;
        }

        double[] p = shape.route.get(ahead);
        double[] q = shape.route.get(ahead + 1);
        double dx = q[0] - p[0];
        double dz = q[2] - p[2];
        // The floor of 0.001 avoids dividing by zero when two route points share x and z.
        double d = Math.max(0.001, Math.hypot(dx, dz));
        double side = (level.random.nextDouble() * 2.0 - 1.0) * 1.5;
        // The offset runs along (-dz, dx)/d, square to the route. For a route heading +x (dx 1, dz
        // 0), x stays put and z shifts by side, which lies in [-1.5, 1.5).
        double x = lair.x + p[0] + 0.5 - dz / d * side;
        double z = lair.z + p[2] + 0.5 + dx / d * side;
        Double y = MiniTremor.floor(level, x, lair.y + Math.round(p[1]), z);
        if (y == null) { // no floor off to the side: try the route point itself
            x = lair.x + p[0] + 0.5;
            z = lair.z + p[2] + 0.5;
            y = MiniTremor.floor(level, x, lair.y + Math.round(p[1]), z);
        }

        ServerPlayer prey = y == null ? null : nearest(level, lair, live, new Vec3(x, y, z));
        // No ambush with nobody in the lair, a player within 5 blocks of the spot, or peaceful.
        MiniTremor mini = prey == null || playerWithin(level, x, y, z, 5.0) || TremorSwitch.peaceful(level) ? null
                : LairEntities.MINI_TREMOR.get().create(level);
        if (mini == null) {
            // Any failure to place retries after 10 ticks instead of waiting a full gap.
            live.ambushAt = now + 10;
            return;
        }

        mini.lair = lair.id;
        // A small one is never given a wave below 1.
        mini.wave = Math.max(1, live.wave);
        mini.target = prey.getUUID();
        mini.moveTo(x, y, z);
        level.addFreshEntity(mini);
        live.minis.add(mini);

        level.playSound(null, x, y, z, TremorSounds.PULL.get(), SoundSource.HOSTILE, 1.0f, 0.75f);
        // The gap is ambushEvery for this many players plus 0 to 60 ticks.
        live.ambushAt = now + RaidRules.ambushEvery(players) + level.random.nextInt(61);

        Tremor.LOGGER.info("Lair #{}: a small one comes up out of the way at {} {} {} (point {}), {} points "
                + "ahead of {} ({} in the lair, the next in {} ticks or so)",
                lair.id, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), ahead,
                ahead - at, player.getGameProfile().getName(), players, live.ambushAt - now);
        status(level, "worldlair: AMBUSH");
    }

}
