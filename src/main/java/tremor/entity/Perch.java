/*
 * Watches for a heard player who stands more than five blocks above the body on a surface it
 * cannot path to, then guards that spot and tries to bring them down. guard is the per-decision
 * entry: when idle it may start guarding from the last hearing or the frenzy target, and while
 * guarding it checks stop reasons, re-reads the player's position every FEEL_TICKS through heard,
 * and chooses between sending a small bump crawler to the ceiling to drop stalactites and starting
 * a PerchBuild pillar under the player. tick runs separately every tick and advances the bump, the
 * falling and queued stalactites and the build. stop and discard tear the guard down, and trapOver
 * reports when the trap window that the bump opens has closed.
 */
package tremor.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.awakening.AwakeningManager;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.core.VoxelView;
import tremor.core.behavior.Stage;
import tremor.core.graph.SurfaceGraph;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.motion.Crawler;
import tremor.core.motion.MotionParams;
import tremor.core.path.PathSearch;
import tremor.core.surface.Surface;
import tremor.network.TremorShapePayload;
import tremor.network.TremorStatePayload;
import tremor.world.TremorTags;

/**
 * Guards a heard player who stands out of reach above it: sends a small bump up to the ceiling over them to drop
 * stalactites, and builds a pillar up under them once that is not enough.
 */
final class Perch {
    /** How recent a hearing has to be to start guarding. */
    static final int RECENT_TICKS = 60 * 20;
    /** How long it guards without the player moving before it gives up. */
    static final int MAX_GUARD_TICKS = 120 * 20;
    /** How far to the side a heard player may be and still be guarded. */
    static final double REACH = 8;
    static final double FOLLOW_REACH = 3;
    /** How far the guarded player has to get before it stops guarding. */
    static final double AWAY_DISTANCE = 24;
    /** Ticks between orders to climb toward the player. */
    static final int CLIMB_ORDER_TICKS = 10;
    static final int SINK_TICKS = 50;
    /**
     * Delay before build ticks resume once a paused pillar starts working again and the body
     * hides.
     */
    static final int RESINK_TICKS = 20;
    /** How often the guarded player's position is checked. */
    static final int FEEL_TICKS = 20;
    /**
     * First crown shake waits this long after guarding starts; after a shake the wait is 80 ticks
     * more, 140 in all.
     */
    static final int CROWN_RETRY_TICKS = FEEL_TICKS * 3;

    /**
     * Radius for nearestNode when the exact block under the player is not a graph node.
     */
    static final int EMERGE_RADIUS = 2;
    /** How long a path check result is reused. */
    static final int PATH_RECHECK_TICKS = 5 * 20;
    /**
     * Horizontal distance in blocks within which a player counts as still on the same spot or over
     * the same pillar.
     */
    static final double STAY_RADIUS = 2;
    /**
     * How far below the heard height a player may stand and still count as at that spot.
     */
    static final double STAY_DROP = 2.5;
    /**
     * Upper limit, in blocks above the feet, of the ceiling scan in send.
     */
    static final int MAX_CEILING = 32;

    /**
     * Base scale of the small bump's shape against the body's bump parameters.
     */
    static final double MINI_SIZE = 0.55;
    static final double MINI_AMPLITUDE = 1.3;
    /**
     * Multiplier on the body's maximum speed and acceleration for the small bump.
     */
    static final double MINI_SPEED = 1.4;
    /**
     * Multiplier on the body's dive cost for the bump's route, so the route strongly prefers
     * staying on surfaces.
     */
    static final double MINI_DIVE_COST = 4;
    /**
     * How long the bump shakes the ceiling before the stalactite falls; also part of the trap
     * window.
     */
    static final int SHAKE_TICKS = 20;
    /** How long the small bump gets to reach the ceiling before it sinks. */
    static final int CLIMB_TICKS = 400;
    /**
     * Delay after guarding starts before the first drop or build decision.
     */
    static final int SETTLE_TICKS = 30;
    static final int COOLDOWN_TICKS = 8 * 20;
    /** Wait before trying again when neither a drop nor a build could start. */
    static final int RETRY_TICKS = 5 * 20;
    /**
     * Horizontal distance from a falling stalactite to a player that counts as a hit.
     */
    static final double HIT_RADIUS = 0.8;
    /**
     * Once this many drops have been made in one guard, it builds instead.
     */
    static final int MAX_DROPS = 3;
    /**
     * How long it must have guarded before a pillar may be started without enough drops.
     */
    static final int BUILD_AFTER_TICKS = 200;
    /**
     * groundUnder scans at most this many blocks below the standing block.
     */
    static final int MAX_PILLAR = 384;
    /**
     * Trap window added after the shake ends.
     */
    static final int TRAP_TICKS = 60;
    /**
     * A hit keeps the trap open at least this long.
     */
    static final int LAND_TICKS = 40;
    /**
     * A first stalactite that misses closes the trap within this many ticks.
     */
    static final int MISS_TICKS = 10;
    /**
     * Step, in blocks, of the edge search in offTheTop.
     */
    static final double EDGE_STEP = 0.25;
    /**
     * Cap on how far offTheTop asks the throw to carry.
     */
    static final double MAX_TOP = 4;
    /**
     * Margin added past the found edge so the player clears it.
     */
    static final double EDGE_CLEAR = 0.7;
    /**
     * Throw limit handed to Strike.aimed.
     */
    static final double MAX_THROW = 2.2;
    /**
     * Base stalactite damage before difficulty scaling.
     */
    static final double DAMAGE = 9;

    /** How far to the side the extra stalactites may fall. */
    static final int EXTRA_RADIUS = 3;
    /** How much the small bump grows for every earlier drop. */
    static final double MINI_GROWTH = 0.2;
    /**
     * Odds of stopping after each broken block in smash: a draw below 0.5 goes one block deeper.
     */
    static final double SMASH_DEEPER = 0.5;

    /**
     * A downward tip of pointed dripstone, the block every dropped stalactite falls as.
     */
    private static final BlockState STALACTITE =
        Blocks.POINTED_DRIPSTONE.defaultBlockState()
            .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN)
            .setValue(PointedDripstoneBlock.THICKNESS, DripstoneThickness.TIP);

    /**
     * The runtime supplies the level, the surface graph, start nodes, instance ids and movement
     * orders; mind holds the gnaw, trap and felt state.
     */
    private final TremorRuntime runtime;
    private final ServerLevel level;
    private final TremorEntity entity;
    private final TremorMind mind;

    /**
     * The last hearing of any player, updated on every call to heard whether or not it is
     * guarding.
     */
    private UUID heardPlayer;
    private Vec3 heardAt;
    private long heardTime;

    /**
     * The guarded player; non-null means guarding, and perch then holds the guarded spot.
     */
    private UUID prey;
    private Vec3 perch;
    /**
     * Earliest tick for the next drop or build decision in guard.
     */
    private long nextDrop;
    /**
     * Stalactite attacks made in this guard; reset when guarding starts, it grows the bump and
     * adds extra stalactites.
     */
    private int drops;
    /**
     * The give-up timer runs from the later of guardSince and guardMoved.
     */
    private long guardSince;
    private long guardMoved;
    /**
     * Handed to every new PerchBuild, so all builds of this body share one set.
     */
    private final Set<BlockPos> ours = new HashSet<>();

    /**
     * At most one small bump exists at a time; send is only reached when this is null.
     */
    private Mini mini;
    /**
     * Stalactites in the air, checked every tick for hits and landing.
     */
    private final List<Falling> falling = new ArrayList<>();
    /**
     * Extra stalactites waiting for their tick to fall.
     */
    private final List<Due> due = new ArrayList<>();

    /** The build in progress, and the last finished one, kept for resuming. */
    private PerchBuild build;
    /**
     * A finished build is kept here so a later guard nearby resumes it in startBuild.
     */
    private PerchBuild last;
    /**
     * Set on every startBuild call, even one that cannot place a pillar, so one guard starts at
     * most one build; cleared when guarding starts.
     */
    private boolean built;
    /**
     * Placed count when this build run began and when it was last logged, for the rate log in
     * tick.
     */
    private int placedFrom;
    private int placedLogged;
    /** Floor height under the guarded spot. */
    private int groundY;
    /**
     * Earliest tick for the next climb order while the pillar is idle.
     */
    private long nextClimb;
    /** Whether the body is hidden while it builds. */
    private boolean hidden;
    /**
     * Build ticks and emerging wait until this tick.
     */
    private long buildFrom;
    /**
     * Next tick for re-reading the guarded player's position.
     */
    private long nextFeel;
    /**
     * Earliest tick for the next crown shake.
     */
    private long nextCrown;

    /**
     * fromY feeds the fall distance in the hit log; first marks the stalactite over the player,
     * whose miss shortens the trap.
     */
    private record Falling(FallingBlockEntity entity, double fromY, boolean first) {}

    /**
     * An extra stalactite that falls from at once its tick has come.
     */
    private record Due(BlockPos at, long when) {}

    /** Cached result of the last path check. */
    private long pathGoal = Long.MIN_VALUE;
    /**
     * pathGoal, pathCheckedAt and pathMissing together cache noPath for one goal.
     */
    private long pathCheckedAt;
    private boolean pathMissing;

    /**
     * The small bump: its own client instance id, a crawler of its own and the air block under the
     * ceiling it shakes; ticks counts within a phase and resets on leaving the climb.
     */
    private static final class Mini {
        final int instance;
        final Crawler crawler;
        final BlockPos dropAt;
        int ticks;
        boolean shaking;
        boolean sinking;

        Mini(int instance, Crawler crawler, BlockPos dropAt) {
            this.instance = instance;
            this.crawler = crawler;
            this.dropAt = dropAt;
        }
    }

    Perch(TremorRuntime runtime, TremorEntity entity, TremorMind mind) {
        this.runtime = runtime;
        this.level = runtime.level();
        this.entity = entity;
        this.mind = mind;
    }

    /**
     * Records the hearing, then for the guarded player moves the guarded spot when they shifted
     * more than STAY_RADIUS sideways or rose over half a block and the new spot is still out of
     * reach from its own floor and within AWAY_DISTANCE of the old spot. Example: guarded at
     * 0,70,0 and heard at 3,70,0 gives hypot 3 > 2, so it counts as moved.
     */
    void heard(UUID player, Vec3 at, long now) {
        heardPlayer = player;
        heardAt = at;
        heardTime = now;
        // Hearings of other players never move the guarded spot.
        if (!player.equals(prey)) return;

        boolean moved = Math.hypot(at.x() - perch.x(), at.z() - perch.z()) > STAY_RADIUS;
        int top = topUnder(at);
        int ground = groundUnder(at);
        // A small step down within the radius keeps the old spot, so walking around on the same
        // top does not restart anything.
        if (moved || at.y() > perch.y() + 0.5) {
            if (top != Integer.MIN_VALUE && ground != Integer.MIN_VALUE
                && outOfReach(at, ground + 1, perch, AWAY_DISTANCE, now)) {
                perch = at;
                groundY = ground;
                guardMoved = now;
                // With a build running the pillar is steered; without one the body only walks when
                // the player moved sideways.
                if (build != null) follow(build, at, top);
                else if (moved) runtime.brainGo(entity, new Vec3(at.x(), ground + 1, at.z()),
                        TremorEntity.TargetKind.ROAM, 0, false);
            }
        }
    }

    /** Raises the pillar when the player is still over it, otherwise walks it toward them. */
    private void follow(PerchBuild b, Vec3 at, int top) {
        // Distance is taken from the column centre: a pillar at 10,4 is measured from 10.5,4.5.
        if (Math.hypot(at.x() - (b.x() + 0.5), at.z() - (b.z() + 0.5)) <= STAY_RADIUS) {
            b.raise(top);
        } else {
            // The new target is the player's column at the height of what they stand on.
            BlockPos to = new BlockPos(floor(at.x()), top, floor(at.z()));
            BlockPos from = b.walkTo(to);
            // walkTo returns null when there is nothing to report, and only a non-null result is
            // logged.
            if (from != null) {
                Tremor.LOGGER.info("Tremor #{} in {} builds on toward the player at {} out of {}",
                    entity.instance(), level.dimension().location(), to.toShortString(), from.toShortString());
            }
        }
    }

    boolean guarding() {
        return prey != null;
    }

    boolean hidden() {
        return hidden;
    }

    /**
     * @return whether it is guarding a player
     */
    boolean guard(long now, Stage stage, boolean free) {
        // Only the hunting and awakening stages keep or start a guard.
        boolean hunting = stage == Stage.HUNTING || stage == Stage.AWAKENING;
        // In a frenzy the frenzy's player takes the place of the last hearing.
        UUID frenzied = entity.frenzy() ? Frenzy.playerOf(level, entity) : null;

        if (prey != null) {
            // The first matching reason wins, checked in this order; null keeps the guard. The
            // give-up case needs 2400 ticks with no move since the later of the start and the last
            // move.
            String over = !free ? "held by something else"
                : !hunting ? "calmed down"
                : frenzied != null && !frenzied.equals(prey) ? "a frenzy after somebody else"
                : now - Math.max(guardSince, guardMoved) > MAX_GUARD_TICKS ? "it gave up"
                : preyLeft();
            if (over != null) {
                stop(over);
                return false;
            }
            // Keeps the body turned toward the guarded spot every call.
            entity.crawler().face(perch.sub(entity.crawler().position()));
            if (now >= nextFeel) {
                nextFeel = now + FEEL_TICKS;
                // The live position goes through heard only while the player is on the ground, so
                // a jump does not move the spot.
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(prey);
                if (player != null && player.onGround()) {
                    heard(prey, new Vec3(player.getX(), player.getY(), player.getZ()), now);
                    if (now >= nextCrown && Crown.under(player)) {
                        Crown.shake(level, player);
                        // The next shake waits 80 ticks on top of CROWN_RETRY_TICKS.
                        nextCrown = now + 80 + CROWN_RETRY_TICKS;
                    }
                }
            }
            if (build != null) {
                // Comes up once the pillar is idle, hides again while it grows, and climbs toward the player between.
                if (hidden && now >= buildFrom && build.idle()) {
                    // coreFilled decides whether emerge relocates the body or only unhides it.
                    emerge(now, build.coreFilled());
                } else if (!hidden && !build.idle()) {
                    hidden = true;
                    buildFrom = now + RESINK_TICKS;
                } else if (!hidden && now >= nextClimb) {
                    nextClimb = now + CLIMB_ORDER_TICKS;
                    chase();
                }
            }
            // Anything still running, or the cooldown, holds off a new decision while the guard
            // goes on.
            if (build != null || mini != null || !falling.isEmpty() || !due.isEmpty() || now < nextDrop) return true;

            if (mind.gnawing()) return true;

            // Builds right away in a frenzy or after enough drops, otherwise drops stalactites first and builds only
            // when that is not possible and it has guarded long enough.
            boolean stalactites = TremorConfig.COMMON.contactStalactites.get();
            // built blocks a second build in the same guard even if the first could not start.
            boolean buildUp = TremorConfig.COMMON.contactBuildUp.get() && !built;
            if (buildUp && (entity.frenzy() || drops >= MAX_DROPS
                    || (!stalactites && now - guardSince >= BUILD_AFTER_TICKS))) {
                startBuild(now);
            } else if (stalactites && send(now)) {
                // A successful send waits the full cooldown; a failed one falls through to the
                // build or the shorter retry.
                nextDrop = now + COOLDOWN_TICKS;
            } else if (buildUp && now - guardSince >= BUILD_AFTER_TICKS) {
                startBuild(now);
            } else {
                nextDrop = now + RETRY_TICKS;
            }
            return true;
        }

        // Starting a guard: the frenzy target if any, otherwise the last heard player.
        UUID who = frenzied != null ? frenzied : heardPlayer;
        ServerPlayer player = who == null ? null : level.getServer().getPlayerList().getPlayer(who);
        // In a frenzy it goes by where the player is now, otherwise by where it last heard them.
        Vec3 at = frenzied != null
            ? (player == null ? null : new Vec3(player.getX(), player.getY(), player.getZ()))
            : heardAt;
        // A non-frenzy hearing older than RECENT_TICKS cannot start a guard.
        if (!free || !hunting || at == null || frenzied == null && now - heardTime > RECENT_TICKS) return false;
        // Measured from the body: more than five blocks above it and within REACH sideways.
        if (!outOfReach(at, entity.crawler().position().y(), entity.crawler().position(), REACH, now)) {
            return false;
        }
        // The player must be online in this level, takeable, and still standing near where they
        // were heard.
        if (player == null || player.level() != level || !AwakeningManager.takeable(player) || !near(player, at)) {
            return false;
        }

        prey = who;
        perch = at;
        // A build still held from an earlier guard is resumed and steered to the new spot.
        if (build != null) {
            build.resume();
            int top = topUnder(at);
            if (top != Integer.MIN_VALUE) follow(build, at, top);
        }
        drops = 0;
        // Holds the first crown shake back by CROWN_RETRY_TICKS.
        nextCrown = now + CROWN_RETRY_TICKS;
        built = false;
        guardSince = now;
        nextDrop = now + SETTLE_TICKS;
        int ground = groundUnder(perch);
        // With no floor found under the spot, the body's own height serves as the floor for down.
        groundY = ground != Integer.MIN_VALUE ? ground : floor(entity.crawler().position().y());
        // The body only walks when there is a floor to walk to.
        if (ground != Integer.MIN_VALUE) {
            runtime.brainGo(entity, new Vec3(perch.x(), ground + 1, perch.z()),
                TremorEntity.TargetKind.ROAM, 0, false);
        }
        Tremor.LOGGER.info(
            "Tremor #{} in {} guards {} out of reach at {} {} {}",
            entity.instance(), level.dimension().location(), player.getGameProfile().getName(),
            String.format(Locale.ROOT, "%.1f", perch.x()),
            String.format(Locale.ROOT, "%.1f", perch.y()),
            String.format(Locale.ROOT, "%.1f", perch.z())
        );
        return true;
    }

    void tick(long now, MotionParams motion) {
        // Leaving or being absorbed ends the guard before anything else advances this tick.
        if (prey != null && (entity.leaving() || entity.absorbed())) {
            stop(entity.leaving() ? "leaving" : "taken by an Awakening");
        }
        if (mini != null) tickMini(now, motion);
        if (!falling.isEmpty() || !due.isEmpty()) tickFalling();
        // build.tick returning true ends the build, which is then kept in last for resuming.
        if (build != null && now >= buildFrom && build.tick(now)) {
            Tremor.LOGGER.info("Tremor #{} in {} stops building ({} blocks)",
                entity.instance(), level.dimension().location(), build.placed());
            last = build;
            build = null;
        }
        // Logs the build rate once a second while the pillar grows.
        if (build != null && now > buildFrom && (now - buildFrom) % 20 == 0
            && build.placed() > placedLogged) {
            placedLogged = build.placed();
            // Example: 100 ticks after buildFrom is 5 s; 30 blocks placed since placedFrom prints
            // 6.0 a second.
            double seconds = (now - buildFrom) / 20.0;
            Tremor.LOGGER.info("Tremor #{} builds{}: {} blocks in {} s, {} a second",
                entity.instance(), build.frenzy ? " in a frenzy" : "",
                placedLogged - placedFrom, String.format(Locale.ROOT, "%.0f", seconds),
                String.format(Locale.ROOT, "%.1f", (placedLogged - placedFrom) / seconds));
        }
    }

    /** Comes up out of the ground beside the player once the pillar is built. */
    private void emerge(long now, boolean built) {
        // Target is the block under the player if it is a node, else the nearest node within
        // EMERGE_RADIUS; an unfilled core gives no target, so it only unhides in place.
        SurfaceGraph graph = runtime.graph();
        int x = floor(perch.x());
        int top = topUnder(perch);
        int z = floor(perch.z());
        long node = !built ? Long.MIN_VALUE
            : top != Integer.MIN_VALUE && graph.isNode(x, top, z) ? VoxelPos.pack(x, top, z)
            : graph.nearestNode(perch, EMERGE_RADIUS);
        hidden = false;
        // hidden is cleared before this check, so a failed search still ends the hiding.
        if (node == Long.MIN_VALUE) return;
        runtime.relocate(entity, node);
        // Delays the first climb order after surfacing.
        nextClimb = now + CLIMB_ORDER_TICKS;
        Vec3 at = VoxelPos.center(node);
        level.playSound(null, at.x(), at.y(), at.z(), SoundEvents.ROOTED_DIRT_BREAK,
            SoundSource.HOSTILE, 1.5f, 0.5f);
        Tremor.LOGGER.info("Tremor #{} in {} comes up beside the player at {}",
            entity.instance(), level.dimension().location(), VoxelPos.toString(node));
    }

    /** Sends the body toward the spot under the player. */
    private void chase() {
        // Orders a walk only when the block under the player is a graph node, to the centre of
        // that voxel.
        int x = floor(perch.x());
        int top = topUnder(perch);
        int z = floor(perch.z());
        if (top != Integer.MIN_VALUE && runtime.graph().isNode(x, top, z)) {
            runtime.brainGo(entity, Vec3.voxelCenter(x, top, z), TremorEntity.TargetKind.ROAM, 0, false);
        }
    }

    void discard() {
        // Ends the guard without logging or feeling the player, and also forgets the resumable
        // build.
        prey = null;
        last = null;
        if (build != null) {
            build.discard();
            build = null;
        }
        if (mini != null) {
            // Clients are told the bump is gone at once, instead of letting it sink.
            PacketDistributor.sendToPlayersInDimension(
                level, TremorStatePayload.absent(mini.instance, level.getGameTime())
            );
            mini = null;
        }
    }

    private boolean outOfReach(Vec3 at, double fromY, Vec3 around, double reach, long now) {
        // High enough above and close enough to the side, standing on a surface it cannot walk to.
        if (at.y() - fromY <= 5 || Math.hypot(at.x() - around.x(), at.z() - around.z()) > reach) return false;
        SurfaceGraph graph = runtime.graph();
        int x = floor(at.x());
        int top = topUnder(at);
        int z = floor(at.z());
        // The spot must be a surface as seen through pillarView.
        if (top == Integer.MIN_VALUE || !Surface.isSurface(pillarView(), x, top, z)) return false;
        // A standing spot that is not a graph node cannot be reached by walking.
        if (!graph.isNode(x, top, z)) return true;
        return noPath(VoxelPos.pack(x, top, z), now);
    }

    /**
     * Runs a path search from the body's start node to the goal, reusing the answer for the same
     * goal within PATH_RECHECK_TICKS.
     */
    private boolean noPath(long goal, long now) {
        if (goal == pathGoal && now - pathCheckedAt < PATH_RECHECK_TICKS) return pathMissing;
        long start = runtime.startNode(entity.crawler());
        // Without a start node the goal counts as reachable, and nothing is cached.
        if (start == Long.MIN_VALUE) return false;
        SurfaceGraph graph = runtime.graph();
        int leap = graph.maxLeap();
        // The search uses the leap for the current stage and frenzy; the graph's own leap is put
        // back right after.
        graph.setMaxLeap(TremorConfig.COMMON.leap(entity.stage(), entity.frenzy()));
        PathSearch.Status status = new PathSearch(
            graph, start, goal, TremorConfig.COMMON.pathMaxNodes.get(), entity.params().diveCost()
        ).run();
        graph.setMaxLeap(leap);
        pathGoal = goal;
        pathCheckedAt = now;
        pathMissing = status != PathSearch.Status.FOUND;
        return pathMissing;
    }

    /** The floor under a raised spot: the first walkable node below what the player stands on, or MIN_VALUE. */
    private int groundUnder(Vec3 at) {
        // Walks down the column below the standing block: it passes solid blocks that are surfaces
        // or solid only by collision shape, then drops through air to the next solid; if that
        // block is not a node, the pass repeats from there. It returns the first node reached
        // after air, or a solid graph block that is not a surface, and MIN_VALUE when the scan
        // reaches MAX_PILLAR blocks down.
        VoxelView view = pillarView();
        int x = floor(at.x());
        int z = floor(at.z());
        int y = topUnder(at);
        if (y == Integer.MIN_VALUE) return y;
        int bottom = y - MAX_PILLAR;
        VoxelView ground = runtime.graph().view();
        SurfaceGraph graph = runtime.graph();
        while (true) {
            while (y > bottom && view.isSolid(x, y, z)
                && (Surface.isSurface(view, x, y, z) || !ground.isSolid(x, y, z))) y--;
            if (y > bottom && !view.isSolid(x, y, z)) {
                while (y > bottom && !view.isSolid(x, y, z)) y--;
                if (y > bottom && !graph.isNode(x, y, z)) continue;
            }
            return y > bottom ? y : Integer.MIN_VALUE;
        }
    }

    /** Whether the player stands near the floor under the guarded spot. */
    private boolean down(ServerPlayer player) {
        // Example: groundY 64 puts the floor top at 65, so a player at y 70 or lower is down.
        return player.getY() - (groundY + 1) <= 5;
    }

    /**
     * Checks the feet block and the two below it, top first; feet at 70.2 checks 70, 69 and 68 and
     * returns the first solid.
     */
    private int topUnder(Vec3 at) {
        VoxelView view = pillarView();
        int x = floor(at.x());
        int y0 = floor(at.y());
        int z = floor(at.z());
        for (int y = y0; y >= y0 - 2; y--) {
            if (view.isSolid(x, y, z)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /** The graph's view, where anything with a collision shape also counts as solid. */
    private VoxelView pillarView() {
        // Built anew on each call and reads block collision live, so blocks the graph does not
        // treat as solid still count; the other three answers come from the graph's view.
        VoxelView view = runtime.graph().view();
        return new VoxelView() {
            @Override
            public boolean isSolid(int x, int y, int z) {
                if (view.isSolid(x, y, z)) return true;
                BlockPos p = new BlockPos(x, y, z);
                return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
            }

            @Override
            public float conductivity(int x, int y, int z) {
                return view.conductivity(x, y, z);
            }

            @Override
            public boolean isProtected(int x, int y, int z) {
                return view.isProtected(x, y, z);
            }

            @Override
            public boolean isKnown(int x, int y, int z) {
                return view.isKnown(x, y, z);
            }
        };
    }

    /**
     * Within STAY_RADIUS sideways and no more than STAY_DROP below the heard height; higher is
     * fine.
     */
    private static boolean near(ServerPlayer player, Vec3 at) {
        return Math.hypot(player.getX() - at.x(), player.getZ() - at.z()) <= STAY_RADIUS
            && player.getY() >= at.y() - STAY_DROP;
    }

    /**
     * Checked in this order: gone, no longer takeable, down on the floor, then more than
     * AWAY_DISTANCE from the spot; null means still guarded.
     */
    private String preyLeft() {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(prey);
        if (player == null || player.level() != level) return "the player is gone";
        if (!AwakeningManager.takeable(player)) return "the player can no longer be taken";
        if (player.onGround() && down(player)) return DOWN;
        return Math.hypot(player.getX() - perch.x(), player.getZ() - perch.z()) > AWAY_DISTANCE
            ? "the player got away" : null;
    }

    /**
     * stop compares against this text to know the player came down.
     */
    private static final String DOWN = "the player is down";

    /**
     * A running bump is told to sink rather than removed, and a running build is finished but
     * stays in build, so tick keeps running it until build.tick reports it done.
     */
    private void stop(String why) {
        Tremor.LOGGER.info("Tremor #{} in {} stops guarding ({}, {} stalactites)",
            entity.instance(), level.dimension().location(), why, drops);
        // A player who came down is felt where they stand.
        ServerPlayer player = DOWN.equals(why) ? level.getServer().getPlayerList().getPlayer(prey) : null;
        if (player != null) mind.felt(new Vec3(player.getX(), player.getY(), player.getZ()));
        prey = null;
        perch = null;
        hidden = false;
        if (mini != null) mini.sinking = true;
        if (build != null) build.finish();
    }

    private void startBuild(long now) {
        // Set before the checks, so an attempt that finds no floor still uses up the build for
        // this guard.
        built = true;
        int x = floor(perch.x());
        int z = floor(perch.z());
        int top = topUnder(perch);
        int foot = groundUnder(perch);
        // Needs a standing block and a floor strictly below it.
        if (top == Integer.MIN_VALUE || foot == Integer.MIN_VALUE || foot >= top) return;
        // A nearby earlier pillar is resumed instead of starting a new one.
        if (last != null && last.near(x, top, z)) {
            build = last;
            last = null;
            build.resume();
            // Speed comes from the shown mass and the frenzy, as for a new build.
            build.fury = GnawRules.speedup(entity.shownMass(), entity.frenzy());
            build.frenzy = entity.frenzy();
            follow(build, perch, top);
            hidden = true;
            // The body stays hidden 20 ticks in a frenzy, otherwise 50, before the build starts
            // ticking.
            buildFrom = now + (entity.frenzy() ? 20 : 50);
            placedFrom = placedLogged = build.placed();
            Tremor.LOGGER.info(
                "Tremor #{} in {} goes on with its build toward {} {} {}",
                entity.instance(), level.dimension().location(), x, top, z
            );
            return;
        }
        // The new pillar spans from the floor to the block under the player.
        build = new PerchBuild(level, x, z, foot, top, ours);
        build.fury = GnawRules.speedup(entity.shownMass(), entity.frenzy());
        build.frenzy = entity.frenzy();
        hidden = true;
        buildFrom = now + (entity.frenzy() ? 20 : 50);
        // A new build counts its rate from zero.
        placedFrom = placedLogged = 0;
        Tremor.LOGGER.info(
            "Tremor #{} in {} builds the pillar up at {} {} from {} to {} ({} stalactites missed)",
            entity.instance(), level.dimension().location(), x, z, foot + 1, top, drops
        );
    }

    /**
     * @return whether a small bump was sent up to the ceiling over the player
     */
    private boolean send(long now) {
        SurfaceGraph graph = runtime.graph();
        VoxelView view = graph.view();
        int x = floor(perch.x());
        int z = floor(perch.z());
        int feet = floor(perch.y());

        // The first solid block above the player, if it is high enough and a node.
        long ceiling = Long.MIN_VALUE;
        // Scans upward until the first solid block, an unknown voxel or MAX_CEILING; the first
        // solid ends the scan whether or not it qualifies.
        for (int y = feet + 1; y <= feet + MAX_CEILING && view.isKnown(x, y, z); y++) {
            if (!view.isSolid(x, y, z)) continue;
            // The ceiling must be at least four blocks over the feet: feet at 70 accept 74, giving
            // a drop block at 73.
            if (y >= feet + 4 && graph.isNode(x, y, z)) ceiling = VoxelPos.pack(x, y, z);
            break;
        }
        BlockPos dropAt = ceiling == Long.MIN_VALUE ? null : new BlockPos(x, VoxelPos.y(ceiling) - 1, z);

        // The route up is searched without leaps.
        long start = runtime.startNode(entity.crawler());
        // The block under the ceiling must be air for the stalactite to appear in.
        if (dropAt == null || !level.getBlockState(dropAt).isAir() || start == Long.MIN_VALUE) return false;
        int leap = graph.maxLeap();
        // Leaps are turned off for the bump's route and restored after the search.
        graph.setMaxLeap(0);
        PathSearch search = new PathSearch(
            graph, start, ceiling, TremorConfig.COMMON.pathMaxNodes.get(),
            entity.params().diveCost() * MINI_DIVE_COST
        );
        PathSearch.Status status = search.run();
        graph.setMaxLeap(leap);
        if (status != PathSearch.Status.FOUND) return false;

        Crawler big = entity.crawler();
        // The bump starts from the body's position, normal, heading and phase, with its own
        // amplitude.
        Crawler crawler = new Crawler(
            big.position(), big.normal(), big.forward(), MINI_AMPLITUDE, big.phase()
        );
        crawler.follow(search.path());
        mini = new Mini(runtime.newInstance(), crawler, dropAt);
        // The small bump grows with every earlier drop.
        double size = MINI_SIZE * (1 + MINI_GROWTH * drops);
        PacketDistributor.sendToPlayersInDimension(
            level, new TremorShapePayload(mini.instance,
                entity.params().bumpParams().scaled(size).withAmplitude(MINI_AMPLITUDE))
        );
        // Clients get the shape and a first state at once, before periodic syncs begin.
        sync(mini);
        Tremor.LOGGER.info(
            "Tremor #{} in {} sends a small bump #{} up to the ceiling at {} {} {}",
            entity.instance(), level.dimension().location(), mini.instance, x, VoxelPos.y(ceiling), z
        );
        return true;
    }

    private void tickMini(long now, MotionParams motion) {
        // Phases run climb, then shake or sink; a shake ends in a sink, and the bump is removed
        // once its amplitude has died down while sinking.
        Mini m = mini;
        m.ticks++;
        if (!m.sinking && !m.shaking) {
            // Shakes the ceiling once it arrives, or sinks if it takes too long.
            if (m.crawler.arrived() || m.ticks > CLIMB_TICKS) {
                // Arrival means shaking; a climb longer than CLIMB_TICKS means sinking without a
                // drop.
                m.shaking = m.crawler.arrived();
                m.sinking = !m.shaking;
                m.ticks = 0;
                if (m.shaking) {
                    play(SoundEvents.POINTED_DRIPSTONE_FALL, m.dropAt, 1.5f, 0.6f);
                    // A trap set here stays open SHAKE_TICKS plus TRAP_TICKS, 80 ticks in all.
                    if (prey != null && mind.setTrap(now) != null) trapUntil = now + SHAKE_TICKS + TRAP_TICKS;
                }
            }
        }
        if (m.shaking && !m.sinking) {
            // Dust of the ceiling block falls every fourth tick while shaking.
            if (m.ticks % 4 == 0) {
                level.sendParticles(
                    new BlockParticleOption(
                        ParticleTypes.FALLING_DUST, level.getBlockState(m.dropAt.above())
                    ),
                    m.dropAt.getX() + 0.5, m.dropAt.getY() + 0.9, m.dropAt.getZ() + 0.5,
                    6, 0.4, 0.05, 0.4, 0
                );
            }
            if (m.ticks >= SHAKE_TICKS) {
                m.sinking = true;
                // Attacks only while still guarding and while the drop block is still air.
                if (prey != null && level.getBlockState(m.dropAt).isAir()) attack(m.dropAt);
            }
        }

        // A zero target amplitude makes the crawler flatten out as it sinks.
        double amplitude = m.sinking ? 0 : MINI_AMPLITUDE;
        // Steps 0.05 seconds, one tick at 20 ticks a second.
        m.crawler.tick(0.05, new MotionParams(
            motion.maxSpeed() * MINI_SPEED,
            motion.acceleration() * MINI_SPEED,
            motion.normalSmoothingSeconds(),
            amplitude,
            motion.amplitudeSmoothingSeconds()
        ), runtime.normals());

        // Below 0.02 amplitude the bump is gone for clients and is cleared here.
        if (m.sinking && Math.abs(m.crawler.amplitude()) < 0.02) {
            PacketDistributor.sendToPlayersInDimension(
                level, TremorStatePayload.absent(m.instance, now)
            );
            mini = null;
        } else if (m.ticks % TremorConfig.COMMON.syncInterval.get() == 0) {
            sync(m);
        }
    }

    /**
     * Sends the bump's state only to players within syncRange, comparing squared distances.
     */
    private void sync(Mini m) {
        Crawler c = m.crawler;
        TremorStatePayload state = new TremorStatePayload(
            m.instance, true, level.getGameTime(),
            c.position(), c.normal(), c.forward(), c.velocity(),
            (float) c.amplitude(), (float) TremorEntity.wrapPhase(c.phase()),
            Stage.HUNTING, 0xFFFF, 0, null
        );
        Vec3 p = c.position();
        double range = TremorConfig.COMMON.syncRange.get();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(p.x(), p.y(), p.z()) <= range * range) {
                PacketDistributor.sendToPlayer(player, state);
            }
        }
    }

    private void attack(BlockPos at) {
        long now = level.getGameTime();
        // The first stalactite falls from the shaken block, then one extra per earlier drop: the
        // second attack brings one extra, the third two.
        drop(at, true);
        RandomSource random = level.getRandom();
        for (int i = 0; i < drops; i++) {
            // Each earlier drop adds one more stalactite from the ceiling nearby, a little later.
            for (int tries = 0; tries < 6; tries++) {
                BlockPos side = at.offset(
                    random.nextInt(EXTRA_RADIUS * 2 + 1) - EXTRA_RADIUS, 0,
                    random.nextInt(EXTRA_RADIUS * 2 + 1) - EXTRA_RADIUS
                );
                BlockPos from = underCeiling(side);
                if (from != null && !from.equals(at)) {
                    // Extras fall 2 to 10 ticks later.
                    due.add(new Due(from, now + 2 + random.nextInt(9)));
                    break;
                }
            }
        }
        // Counted after the extras, so the first attack brings none.
        drops++;
    }

    private BlockPos underCeiling(BlockPos p) {
        // From three below to three above, the first air block with a collision shape over it.
        for (int dy = -3; dy <= 3; dy++) {
            BlockPos q = p.above(dy);
            if (level.getBlockState(q).isAir()
                && !level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()) {
                return q;
            }
        }
        return null;
    }

    private void drop(BlockPos at, boolean first) {
        FallingBlockEntity f = FallingBlockEntity.fall(level, at, STALACTITE);
        // The falling stalactite leaves no item behind.
        f.dropItem = false;
        falling.add(new Falling(f, f.getY(), first));
        Tremor.LOGGER.info("Tremor #{} in {} drops a stalactite from {} {} {}",
            entity.instance(), level.dimension().location(), at.getX(), at.getY(), at.getZ());
    }

    /** When the trap set by the small bump runs out. */
    private long trapUntil;

    private void tickFalling() {
        long now = level.getGameTime();
        // A due stalactite falls only if its block is still air, and is dropped from the list
        // either way.
        due.removeIf(d -> {
            if (now < d.when()) return false;
            if (level.getBlockState(d.at()).isAir()) drop(d.at(), false);
            return true;
        });
        falling.removeIf(this::fall);
    }

    private boolean fall(Falling s) {
        FallingBlockEntity f = s.entity();
        // A removed entity has landed or broken; only the first stalactite's miss shortens the
        // trap, to at most MISS_TICKS from now.
        if (f.isRemoved()) {
            // The first stalactite landed without a hit: the trap runs out soon.
            if (s.first()) trapUntil = Math.min(trapUntil, level.getGameTime() + MISS_TICKS);
            shatter(f);
            smash(f.blockPosition());
            return true;
        }
        for (ServerPlayer player : level.players()) {
            // A hit needs a survival or adventure player within HIT_RADIUS sideways, with the
            // stalactite between half a block below their feet and 0.3 above their eyes.
            if (!player.isSpectator() && !player.isCreative()
                && Math.hypot(player.getX() - f.getX(), player.getZ() - f.getZ()) <= HIT_RADIUS
                && f.getY() <= player.getEyeY() + 0.3 && f.getY() >= player.getY() - 0.5) {
                hit(player, s);
                // A hit keeps the trap open at least LAND_TICKS, and the stalactite is removed so
                // it hits once.
                trapUntil = Math.max(trapUntil, level.getGameTime() + LAND_TICKS);
                f.discard();
                shatter(f);
                return true;
            }
        }
        return false;
    }

    private void shatter(FallingBlockEntity f) {
        play(SoundEvents.POINTED_DRIPSTONE_LAND, f.blockPosition(), 1f, 1f);
        level.sendParticles(
            new BlockParticleOption(ParticleTypes.BLOCK, STALACTITE),
            f.getX(), f.getY() + 0.5, f.getZ(), 20, 0.25, 0.25, 0.25, 0.1
        );
    }

    private static boolean spawnProtected(Level level, BlockPos p) {
        // Spawn protection is a square around the shared spawn in x and z; a radius of 0 turns it
        // off.
        int radius = TremorConfig.spawnProtection(level);
        BlockPos spawn = level.getSharedSpawnPos();
        return radius > 0
            && Math.max(Math.abs(p.getX() - spawn.getX()), Math.abs(p.getZ() - spawn.getZ())) <= radius;
    }

    /**
     * Breaks the block a landed stalactite hit, and by even odds the one below it too.
     */
    private void smash(BlockPos landed) {
        // Starts at the block under where the stalactite came to rest and breaks at most two.
        BlockPos p = landed.below();
        for (int i = 0; i < 2; i++) {
            BlockState state = level.getBlockState(p);
            // Air, fluids, unbreakable, protected, outside the border or in spawn protection: nothing breaks.
            if (state.isAir() || !state.getFluidState().isEmpty()
                || state.getDestroySpeed(level, p) < 0 || state.is(TremorTags.PROTECTED)
                || !level.getWorldBorder().isWithinBounds(p) || spawnProtected(level, p)) return;
            level.destroyBlock(p, true);
            // Even odds of going one block deeper.
            if (level.getRandom().nextDouble() >= SMASH_DEEPER) return;
            p = p.below();
        }
    }

    /** Damages the struck player and throws them toward the trap, or toward the body if there is none. */
    private void hit(ServerPlayer player, Falling s) {
        FallingBlockEntity f = s.entity();
        TremorConfig.Common config = TremorConfig.COMMON;
        // Difficulty scales the damage, and no hurt is applied when it comes to zero.
        float damage = (float) Difficulty.current().damage(DAMAGE);
        if (damage > 0) player.hurt(level.damageSources().fallingStalactite(f), damage);

        // Throws toward the trap, or to a point half a block out from the body along its surface
        // normal.
        Vec3 target = mind.trap();
        if (target == null) {
            Crawler c = entity.crawler();
            target = c.position().add(c.normal().scale(0.5));
        }
        // Knockback resistance clamped to 0..1 shrinks the throw: 0.4 gives a scale of 0.6.
        double scale = 1 - Math.max(0, Math.min(1, player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)));
        double lift = config.contactLift.getAsDouble() * scale;
        Vec3 feet = new Vec3(player.getX(), player.getY(), player.getZ());
        Vec3 v = Strike.aimed(feet, target, lift, MAX_THROW, offTheTop(feet, target));
        // The vertical part is the scaled lift; the horizontal part from Strike.aimed is scaled
        // once more.
        player.setDeltaMovement(v.x() * scale, lift, v.z() * scale);
        // The new motion is sent straight to the player's client.
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        player.hurtMarked = false;
        Tremor.LOGGER.info(
            "Tremor #{}: the stalactite strikes {} ({} damage, fell {} blocks)",
            entity.instance(), player.getGameProfile().getName(), damage,
            String.format(Locale.ROOT, "%.1f", s.fromY() - f.getY())
        );
    }

    /** Why the trap is over, or null while it still holds. */
    String trapOver(long now) {
        // Closed once trapUntil has passed, when the player is gone or not takeable, or when they
        // came down somewhere while the trap was open.
        if (now >= trapUntil) return "nobody came down into the trap";
        ServerPlayer player = prey == null ? null : level.getServer().getPlayerList().getPlayer(prey);
        if (player == null || player.level() != level || !AwakeningManager.takeable(player)) return "the player is gone";
        return player.onGround() && down(player) ? "the player came down elsewhere" : null;
    }

    /** How far the player has to be thrown toward the target to clear the edge of what they stand on. */
    private double offTheTop(Vec3 feet, Vec3 target) {
        // Walks from the feet toward the target in EDGE_STEP steps on the block layer under the
        // feet and returns the first open step plus EDGE_CLEAR; an edge at 1.25 gives 1.95.
        double dx = target.x() - feet.x();
        double dz = target.z() - feet.z();
        double d = Math.hypot(dx, dz);
        VoxelView view = runtime.graph().view();
        int y = floor(feet.y() - 0.5);
        // A target straight overhead, or feet not on a solid block, needs no clearance.
        if (d < 1e-6 || !view.isSolid(floor(feet.x()), y, floor(feet.z()))) return 0;
        for (double s = EDGE_STEP; s < MAX_TOP; s += EDGE_STEP) {
            if (!view.isSolid(floor(feet.x() + dx / d * s), y, floor(feet.z() + dz / d * s))) return s + EDGE_CLEAR;
        }
        return MAX_TOP;
    }

    private void play(SoundEvent sound, BlockPos at, float volume, float pitch) {
        // Plays at the centre of the block, as a hostile sound heard by all nearby.
        level.playSound(null, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
            sound, SoundSource.HOSTILE, volume, pitch);
    }

    private static int floor(double v) {
        // Rounds toward negative infinity, so -0.5 becomes -1, not 0.
        return (int) Math.floor(v);
    }

}
