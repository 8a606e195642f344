package tremor.lair;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.block.TremorBlocks;
import tremor.core.lair.Grip;
import tremor.core.lair.LairShape;
import tremor.core.lair.RaidRules;
import tremor.core.math.SeedMix;
import tremor.network.TremorLairPayload;

/**
 * Lairs in the world: where they stand and what is going on in each while it is awake.
 */
public final class WorldLairs {

    /**
     * The stages a live lair moves through. Messages show the phase name in lower case.
     */
    enum Phase {

        ASLEEP,

        RAID,

        LOOSE,

        ESCAPE,

        CLOSING,

        SPENT
    }

    /** The lairs still being carved. */
    private static final List<Forming> FORMING = new ArrayList<>();

    /** The lairs awake in each dimension, by id. */
    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();

    /** Whether oiled stone is kept out of the blocks used to fill a lair's ground back in. */
    public static volatile boolean blots = true;

    /** The block displays sliding into place. */
    private static final List<Slide> SLIDES = new ArrayList<>();

    private record Waiting(ServerLevel level, BlockPos pos, BlockState state, boolean slow) {}

    /** Blocks waiting their turn to be set. */
    private static final List<Waiting> WAITING = new ArrayList<>();

    /** Whether a straight line between the two points stays in the lair's air. */
    private static boolean seen(LairShape shape, double x, double y, double z, double tx, double ty, double tz) {
        double dx = tx - x, dy = ty - y, dz = tz - z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Only points 0.3 past the start and more than 0.6 short of the target are tested, so
        // neither end cell can block the line. When the points are under 0.9 apart the loop never
        // runs and the answer is true, which also avoids dividing by a zero distance.
        for (double t = 0.3; t < d - 0.6; t += 0.25) {
            if (!shape.air((int) Math.floor(x + dx * t / d), (int) Math.floor(y + dy * t / d), (int) Math.floor(z + dz * t / d))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The awake lair nearest the player, with its lair put in {@code found[0]}; tells the source
     * when there is none.
     */
    private static Live nearestLive(CommandContext<CommandSourceStack> ctx, ServerPlayer player, WorldLairData.Lair[] found) {
        ServerLevel level = player.serverLevel();
        WorldLairData.Lair lair = WorldLairData.get(level).lairs().stream()
                .min(Comparator.comparingDouble(l -> l.distance(player.getX(), player.getZ())))
                .orElse(null);
        Live live = lair == null ? null : LIVE.getOrDefault(level.dimension(), Map.of()).get(lair.id);
        if (live == null) {
            ctx.getSource().sendFailure(Component.literal("No lair near enough to be awake"));
        }
        // found[0] is set even when nothing is awake. Callers use it only when a Live is returned.
        found[0] = lair;
        return live;
    }

    /** Starts a raid on the nearest lair if it is asleep. */
    private static int raidCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // No raid can start on peaceful difficulty, even when an asleep lair is near.
        if (TremorSwitch.peaceful(player.serverLevel())) {
            ctx.getSource().sendFailure(Component.literal("No raid on peaceful difficulty (spawn.allowPeaceful)"));
            return 0;
        }
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        if (live == null || live.phase != Phase.ASLEEP) {
            if (live != null) {
                ctx.getSource().sendFailure(Component.literal("That lair is " + live.phase.name().toLowerCase(Locale.ROOT)));
            }
            return 0;
        }
        start(player.serverLevel(), lair[0], live, player, player.serverLevel().getGameTime());
        return 1;
    }

    /** Splits the finger nearest the player. */
    private static int crackCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        int f = live == null ? -1 : nearestFinger(lair[0], live, player);
        if (f < 0) {
            return 0;
        }
        split(player.serverLevel(), lair[0], live, f);
        return 1;
    }

    /** The finger whose tip stands nearest the player and is not yet a crack, or none. */
    static int nearestFinger(WorldLairData.Lair lair, Live live, ServerPlayer player) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int f = 0; f < live.fingers.size(); f++) {
            int[] foot = live.fingers.get(f).points().get(live.fingers.get(f).points().size() - 1);
            // The tip is measured at its cell's centre in x and z and at the cell's floor in y.
            double d = player.distanceToSqr(lair.x + foot[0] + 0.5, lair.y + foot[1], lair.z + foot[2] + 0.5);
            // Cracks that are already open or gone are passed over, so the result is -1 when every
            // finger is cracked.
            if (!live.cracks[f].open() && !live.cracks[f].gone() && d < bestD) {
                best = f;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Moves the raid on by up to {@code steps} steps: each step either splits the nearest finger
     * or strikes the open crack until it bursts further or breaks.
     */
    private static int skip(CommandContext<CommandSourceStack> ctx, int steps) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        ServerLevel level = player.serverLevel();
        int done = 0;
        while (live != null && live.phase == Phase.RAID && done < steps) {
            long now = level.getGameTime();
            if (live.side >= 0 && live.cracks[live.side].open()) {
                Grip.Crack crack = live.cracks[live.side];
                while (crack.run()) {
                    show(level, lair[0], live, live.side);
                }
                int[] p = live.fingers.get(live.side).points().get(crack.burst());
                BlockPos pos = at(lair[0], p[0], p[1], p[2]);
                // Level event 2001 is the block-break effect, and it takes the block state's id as
                // its data.
                level.levelEvent(2001, pos, Block.getId(looks(2)));
                boolean gone = false;
                int was = crack.burst();
                // Strikes go on only while the crack is ready and its burst point has not moved. A
                // new burst point, or a break, ends this step.
                while (crack.ready() && crack.burst() == was && !gone) {
                    gone = crack.strike(3);
                }
                if (gone) {
                    show(level, lair[0], live, live.side);
                    tear(level, lair[0], live, live.side, now);
                    // Once every crack is broken, the step is counted and the loop ends without
                    // starting a new wave or clearing side.
                    if (broken(live) == live.cracks.length) {
                        done++;
                        break;
                    }
                    // With side set to -1, the next step looks for a fresh finger and counts as a
                    // new wave.
                    live.side = -1;
                    live.wave++;
                    live.waveAt = now;
                } else {
                    show(level, lair[0], live, live.side);
                }
            } else {
                // A side whose crack is not open yet is split again instead of a nearer finger
                // being picked.
                int f = live.side >= 0 ? live.side : nearestFinger(lair[0], live, player);
                if (f < 0) {
                    // No finger left to split: go on with a crack that is open and not yet gone
                    for (int g = 0; g < live.cracks.length && f < 0; g++) {
                        f = live.cracks[g].open() && !live.cracks[g].gone() ? g : -1;
                    }
                    if (f < 0) {
                        break; // Nothing left to strike
                    }
                    live.side = f;
                } else {
                    live.side = f;
                    split(level, lair[0], live, f);
                    while (live.cracks[f].run()) {
                        show(level, lair[0], live, f);
                    }
                }
            }
            done++;
        }
        // The count is copied into an effectively final variable so the message lambda can use it.
        int n = done;
        ctx.getSource().sendSuccess(() -> Component.literal("The raid went on " + n + " steps"), true);
        return n;
    }

    /** Adds a test player at a point of the nearest awake lair. */
    private static int ghost(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        if (live == null) {
            return 0;
        }
        double point = DoubleArgumentType.getDouble(ctx, "point");
        live.ghosts.add(point);
        ctx.getSource().sendSuccess(() -> Component.literal("A test player at point " + point + " of lair #" + lair[0].id), true);
        return 1;
    }

    /** The fake players made by command, by name. */
    static final Map<String, ServerPlayer> STAND_INS = new HashMap<>();

    private static int standIn(CommandContext<CommandSourceStack> ctx, boolean alive) {
        String name = StringArgumentType.getString(ctx, "name");
        ServerLevel level = ctx.getSource().getLevel();
        ServerPlayer s = FakePlayerFactory.get(level,
                new GameProfile(UUID.nameUUIDFromBytes(
                ("tremor-standin:" + name).getBytes(StandardCharsets.UTF_8)), name));
        STAND_INS.put(name, s);
        if (alive) {
            Vec3 at = ctx.getSource().getPosition();
            s.moveTo(at.x, at.y, at.z, 0, 0);
            s.setHealth(s.getMaxHealth());
        } else {
            s.setHealth(0);
        }
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Stand-in %s %s at %.1f %.1f %.1f", name, alive ? "stands" : "is dead",
                s.getX(), s.getY(), s.getZ())), true);
        return 1;
    }

    /** Restores a spent or closing lair, or fails a raid going on in it. */
    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        if (live == null) {
            return 0;
        }
        if (live.phase == Phase.SPENT || live.phase == Phase.CLOSING) {
            restore(player.serverLevel(), lair[0], live);
        } else if (live.phase != Phase.ASLEEP) {
            fail(player.serverLevel(), lair[0], live, player.serverLevel().getGameTime(), "a command");
        }
        return 1;
    }

    /** Puts the lair back asleep: its air cleared, its ground filled back in, its socket set again. */
    static void restore(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // Drop the slides and the waiting blocks inside the lair's reach
        AABB box = reach(lair, live.shape, 2, 7);
        // A slide's shown display is discarded before the slide is dropped, so nothing is left
        // standing in the world.
        SLIDES.removeIf(slide -> {
            if (!box.contains(Vec3.atCenterOf(slide.pos()))) {
                return false;
            }
            slide.shown().discard();
            return true;
        });
        WAITING.removeIf(w -> w.level == level && box.contains(Vec3.atCenterOf(w.pos())));
        // Clear the lair's air cells again and fill in missing heart ground beside the cells marked -1
        int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (var e : live.shape.air.entrySet()) {
            int[] c = LairShape.cell(e.getKey());
            BlockPos pos = at(lair, c[0], c[1], c[2]);
            // Only blocks that are not air and are carvable are cleared back to cave air.
            if (!level.getBlockState(pos).isAir() && carvable(level, pos, level.getBlockState(pos))) {
                level.setBlock(pos, Blocks.CAVE_AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // Only air cells marked -1 have their six neighbours checked, and only heart ground
            // that is air now is filled in.
            for (int[] d : e.getValue() == -1 ? sides : new int[0][]) {
                BlockPos ground = pos.offset(d[0], d[1], d[2]);
                if (live.shape.heartGround(c[0] + d[0], c[1] + d[1], c[2] + d[2])
                        && level.getBlockState(ground).isAir()) {
                    level.setBlock(ground, beside(level, ground), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        // The seed is mixed with a fixed value, so every restore of a lair sets the same socket.
        socket(level, lair, live.shape, new Random(SeedMix.of(lair.seed, 0xCA7EL)));
        forget(live);
        unglow(level, live);
        lair.failed = 0;
        regrip(level, lair, live);
        live.wave = 0;
        live.node = null;
        live.closeOrder = null;
        live.starts = null;
        live.flooding = null;
        live.ordering = null;
        live.closed = 0;
        live.overAt = 0;
        live.stage = 0;
        live.phase = Phase.ASLEEP;
        lair.spent = false;
        lair.cleansedUntil = 0;
        WorldLairData.get(level).setDirty();
        // This is sent after every field is reset, so players receive the asleep state.
        tell(level, lair, live, level.getGameTime());
        Tremor.LOGGER.info("Lair #{} restored by command", lair.id);
    }

    /** A natural full block next to {@code pos} to fill it with, or else the sealing block. */
    static BlockState beside(ServerLevel level, BlockPos pos) {
        // Direction.values() starts with DOWN, so the block below is tried first.
        for (Direction d : Direction.values()) {
            BlockState there = level.getBlockState(pos.relative(d));
            if (!there.isAir() && natural(there) && there.isCollisionShapeFullBlock(level, pos.relative(d))
                    && (!blots || !there.is(TremorBlocks.OILED_STONE.get()))) {
                return there;
            }
        }
        return sealing(level, pos);
    }

    /** Brings a spent lair back to life. */
    static void revive(ServerLevel level, WorldLairData.Lair lair) {
        Live live = new Live(level.dimension(), lair.id);
        // The shape takes its extra fingers from lair.failed here, before restore sets failed back
        // to 0, so a revived lair keeps the fingers its lost raids earned.
        live.shape(shape(lair), lair.seed, RaidRules.moreFingers(lair.failed));
        restore(level, lair, live);
        Tremor.LOGGER.info("Lair #{}: spent by a loss, its cleansed days over, nobody near: it comes alive again", lair.id);
    }

    /** Whether this lair was won, deciding for a lair spent before the outcome was kept. */
    static boolean won(ServerLevel level, WorldLairData.Lair lair) {
        if (!lair.wonKnown) {
            // The last route cell at y -2 or below tells it: shut there means won
            LairShape shape = shape(lair);
            for (int i = shape.route.size() - 1; i >= 0; i--) {
                double[] p = shape.route.get(i);
                // The route is walked from its end, and the first cell whose rounded y is -2 or
                // lower decides the outcome.
                if (Math.round(p[1]) > -2) {
                    continue;
                }
                BlockPos cell = at(lair, (int) Math.round(p[0]), (int) Math.round(p[1]), (int) Math.round(p[2]));
                // An unloaded mouth answers true without setting wonKnown, so the cell is checked
                // again on a later call. If no route cell reaches y -2, wonKnown stays false and
                // the stored won is returned.
                if (!level.isLoaded(cell)) {
                    return true;
                }
                lair.won = !level.getBlockState(cell).isAir();
                lair.wonKnown = true;
                WorldLairData.get(level).setDirty();
                Tremor.LOGGER.info("Lair #{}: spent before its outcome was kept; its mouth {}: taken as {}",
                        lair.id, lair.won ? "shut" : "open", lair.won ? "won" : "lost");
                break;
            }
        }
        return lair.won;
    }

    /** Whether every chunk under the lair's outline is loaded. */
    static boolean loaded(ServerLevel level, WorldLairData.Lair lair) {
        int[] o = outlineNow(lair);
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negative
        // values, so -1 lands in chunk -1. For example, with x 100 and o[0] -20, the low edge is
        // 78 >> 4, chunk 4. The outline is widened by 2 blocks on each side.
        for (int cx = (lair.x + o[0] - 2) >> 4; cx <= (lair.x + o[3] + 2) >> 4; cx++) {
            for (int cz = (lair.z + o[2] - 2) >> 4; cz <= (lair.z + o[5] + 2) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Lists where the lairs stand and what is going on at each. */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        List<WorldLairData.Lair> lairs = WorldLairData.get(level).lairs();
        if (lairs.isEmpty()) {
            // With no lairs, the loop does nothing and 0 is returned.
            ctx.getSource().sendSuccess(() -> Component.literal("No lairs"), false);
        }
        for (WorldLairData.Lair lair : lairs) {
            Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(lair.id);
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                            "Lair #%d, mouth at %d %d %d, heart at %s: %s, %d + %d sleepers out (masses %s), %d small ones%s%s",
                            lair.id, lair.x, lair.y, lair.z, heart(lair).toShortString(),
                            !lair.formed ? "being carved"
                                    : live != null ? live.phase.name().toLowerCase(Locale.ROOT)
                                    : lair.spent ? "spent" : "asleep",
                            live == null ? 0 : live.sleepers.size(), live == null ? 0 : live.sentries.size(),
                            live == null ? "-"
                                    : live.sleepers.stream().map(s -> String.valueOf(s.mass()))
                                    .collect(Collectors.joining(",")),
                            live == null ? 0 : live.minis.size(),
                            (lair.spent && level.getGameTime() < lair.cleansedUntil
                                    ? String.format(Locale.ROOT, ", cleansed %.1f days more",
                                    (lair.cleansedUntil - level.getGameTime()) / 24000.0) : "")
                            + (lair.spent ? lair.won ? ", won: shut for good"
                            : ", lost: it comes alive again" : ""),
                            lair.failed > 0 ? String.format(Locale.ROOT,
                            ", %d raid(s) on it failed: waves %.2fx, %d finger(s) more", lair.failed,
                            RaidRules.strength(lair.failed), RaidRules.moreFingers(lair.failed)) : "")),
                    false);
        }
        return lairs.size();
    }

    /** Forgets every lair in this world. */
    private static int clear(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        // The live lairs of this dimension are removed from the map first, and each is then
        // forgotten.
        Map<Integer, Live> lives = LIVE.remove(level.dimension());
        if (lives != null) {
            lives.values().forEach(WorldLairs::forget);
        }
        // Drop what waits or is being carved in this world
        WAITING.removeIf(w -> w.level == level);
        FORMING.removeIf(f -> {
            // letGo runs on each forming lair of this world before it is removed.
            if (f.level == level) letGo(f);
            return f.level == level;
        });
        WorldLairData data = WorldLairData.get(level);
        // The count is taken before the list is cleared below.
        int n = data.lairs().size();
        // Tell the players in this world that each lair is gone
        for (WorldLairData.Lair lair : data.lairs()) {
            PacketDistributor.sendToPlayersInDimension(level,
                    TremorLairPayload.of(1, -1_000_000 - lair.id));
        }
        data.lairs().clear();
        data.setDirty();
        ctx.getSource().sendSuccess(() -> Component.literal("Forgot " + n + " lairs"), true);
        return n;
    }

}
