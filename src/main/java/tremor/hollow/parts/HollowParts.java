package tremor.hollow.parts;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import tremor.core.shape.WallSmear;
import tremor.hollow.HollowDimension;
import tremor.hollow.HollowEntities;
import tremor.hollow.HollowManager;

/**
 * The "parts" commands: they lay a plug in a way of the hollow and a boil on the wall a few
 * steps before it, joined by a cord over the rock between, and then move the player to
 * watch them, light the walk, strike the boil, mend, push a block of the wall out, or
 * clear everything again.
 */
public final class HollowParts {

    /** Family short names, indexed by family (0 web, 1 flesh, 2 skin). */
    public static final String[] FAMILIES = {"web", "flesh", "skin"};

    /** The kinds of part: the boil, its cord, and the plug. */
    private static final int PICK_BUD = 0, PICK_CORD = 0, PICK_PLUG = 1;
    /** The boil is this many steps before the plug along the walk. */
    private static final int BUD_BACK = 6;
    /** "view" stands this many steps behind the boil, looking down the walk. */
    private static final int VIEW_BACK = 1;
    /** The most cells the search for cells reachable on foot gathers. */
    private static final int REACHED = 40000;
    /** A place costing less than GOOD ends the search; a section holds at most SECTION_MOST cells. */
    private static final int GOOD = 60, SECTION_MOST = 12;

    /**
     * All state is static, so one lay exists per server and each new lay clears the last.
     */
    private static List<BlockPos> walk = List.of();
    private static final Map<String, HollowPart> PARTS = new HashMap<>();
    private static final Map<String, Integer> STEPS = new HashMap<>();
    private static Direction side;
    private static BlockPos bulgedTo;
    private static BlockPos bulgedFrom;

    private HollowParts() {}

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // With no family named, the plug is flesh and the boil and cord are web.
        var lay = literal("lay").executes(c -> say(c,
                lay(c.getSource().getPlayerOrException(), 1, 0, 0)));
        var family = literal("family");
        var cord = literal("cord");
        for (int f = 0; f < FAMILIES.length; f++) {
            final int fork = f;
            lay.then(literal(FAMILIES[f]).executes(c -> say(c,
                    lay(c.getSource().getPlayerOrException(), fork, fork, fork))));
            family.then(literal(FAMILIES[f]).executes(c -> {
                // This sets both the part family and the cord family on every part.
                PARTS.values().forEach(p -> p.getEntityData().set(HollowPart.FAMILY, fork));
                PARTS.values().forEach(p -> p.getEntityData().set(HollowPart.CORD, fork));
                return say(c, PARTS.isEmpty() ? "Nothing is laid"
                        : "The parts in the family " + FAMILIES[fork]);
            }));
            cord.then(literal(FAMILIES[f]).executes(c -> {
                var bud = PARTS.get("bud");
                if (bud == null) return say(c, "No boil is laid");
                bud.getEntityData().set(HollowPart.CORD, fork);
                return say(c, "The cord in the family " + FAMILIES[fork]);
            }));
        }
        var go = literal("go");
        for (var name : new String[]{"bud", "plug"})
            go.then(literal(name)
                    .executes(c -> say(c, go(c.getSource().getPlayerOrException(), name, 5)))
                    .then(argument("back", IntegerArgumentType.integer(-10, 30))
                            .executes(c -> say(c, go(c.getSource().getPlayerOrException(), name,
                                    IntegerArgumentType.getInteger(c, "back"))))));
        return literal("parts")
                .then(lay)
                .then(family)
                .then(cord)
                .then(go)
                .then(literal("view")
                        .executes(c -> say(c, view(c.getSource().getPlayerOrException(), VIEW_BACK)))
                        .then(argument("back", IntegerArgumentType.integer(0, 30))
                                .executes(c -> say(c, view(c.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(c, "back"))))))
                .then(literal("look")
                        .then(argument("share", IntegerArgumentType.integer(0, 100))
                                .executes(c -> say(c, look(c.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(c, "share"), 360)))
                                .then(argument("most", IntegerArgumentType.integer(1, 180))
                                        .executes(c -> say(c, look(c.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(c, "share"),
                                                IntegerArgumentType.getInteger(c, "most")))))))
                .then(literal("light")
                        .then(literal("on").executes(c -> say(c,
                                light(c.getSource().getLevel(), true))))
                        .then(literal("off").executes(c -> say(c,
                                light(c.getSource().getLevel(), false)))))
                .then(literal("strike").executes(c -> say(c, strike(1))))
                .then(literal("burst").executes(c -> say(c, strike(3))))
                .then(literal("mend").executes(c -> {
                    var bud = PARTS.get("bud");
                    // The hit count is read before mend resets it.
                    var took = bud == null ? "" : " (the boil had taken " + bud.hits() + " of 3 strokes)";
                    PARTS.values().forEach(HollowPart::mend);
                    return say(c, "The parts are whole again" + took);
                }))
                .then(literal("bulge")
                        .executes(c -> say(c, bulge(c.getSource().getLevel()))))
                .then(literal("clear").executes(c -> {
                    clear();
                    return say(c, "The parts are gone");
                }));
    }

    /**
     * 1 is the success count Brigadier reports.
     */
    private static int say(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /** Pushes a block of the wall out into the way two steps before the plug, two blocks
     *  above the walk, or puts a block pushed out before back into the wall. */
    private static String bulge(ServerLevel level) {
        // A bulge is always undone before a new one is made, so at most one block is out at a
        // time.
        if (bulgedTo != null) {
            level.setBlock(bulgedFrom, level.getBlockState(bulgedTo), 2);
            level.setBlock(bulgedTo, Blocks.AIR.defaultBlockState(), 2);
            bulgedFrom = null;
            bulgedTo = null;
            return "The wall is back";
        }
        var at = STEPS.get("plug");
        if (at == null || side == null) return "Nothing is laid";
        // The plug is at step 7, so at - 2 is always inside the walk.
        var into = walk.get(at - 2).above(2);
        var from = into.relative(side);
        if (!level.getBlockState(into).isAir() || !solid(level, from))
            return "No block of the wall to push out at " + into.toShortString();
        // The block is copied into the way before its old place is emptied. Flag 2 sends the
        // change to clients without neighbour updates.
        level.setBlock(into, level.getBlockState(from), 2);
        level.setBlock(from, Blocks.AIR.defaultBlockState(), 2);
        bulgedTo = into;
        bulgedFrom = from;
        return "A block of the wall pushed out at " + into.toShortString();
    }

    private static final List<BlockPos> LIGHTS = new ArrayList<>();

    /** Marks that no wall face was found. */
    public static final long NONE = Long.MIN_VALUE;

    /** Puts a light block two above every other step of the walk round the parts, or
     *  lifts them again. A place is only taken when the air over it is free. */
    private static String light(ServerLevel level, boolean on) {
        // Only blocks still holding a light are removed, so anything placed there since is left
        // alone.
        for (var at : LIGHTS) if (level.getBlockState(at).is(Blocks.LIGHT))
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
        LIGHTS.clear();
        if (!on || STEPS.isEmpty()) return "The lights are off";
        // Example: the boil at step 1 and the plug at step 7 give steps -6 to 10, clamped to 0..9.
        // Taking every other step, that is steps 0, 2, 4, 6 and 8, so at most five lights.
        var from = STEPS.values().stream().mapToInt(Integer::intValue).min().getAsInt() - 7;
        var to = STEPS.values().stream().mapToInt(Integer::intValue).max().getAsInt() + 3;
        for (int i = Math.max(0, from); i <= Math.min(walk.size() - 1, to); i += 2) {
            var at = walk.get(i).above(2);
            if (!level.getBlockState(at).isAir()) continue;
            level.setBlock(at, Blocks.LIGHT.defaultBlockState()
                    .setValue(LightBlock.LEVEL, 13), 2);
            LIGHTS.add(at);
        }
        return LIGHTS.size() + " lights over the walk";
    }

    /** Stands the watcher the given steps behind the boil and faces the point halfway
     *  between the boil and the plug. */
    private static String view(ServerPlayer player, int back) {
        var bud = PARTS.get("bud");
        var plug = PARTS.get("plug");
        if (bud == null || plug == null) return "Nothing is laid";
        // The boil is at step 1, so any back above 1 stands at step 0.
        var stand = off(player.serverLevel(), walk.get(Math.max(0, STEPS.get("bud") - back)), side);
        face(player, stand, bud.getBoundingBox().getCenter()
                .add(plug.getBoundingBox().getCenter()).scale(0.5));
        return "At " + stand.toShortString() + ", the boil and its plug ahead";
    }

    private static void clear() {
        // The lights are lifted through the level of any laid part, so lights remain when nothing
        // is laid.
        if (!PARTS.isEmpty() && PARTS.values().iterator().next().level() instanceof ServerLevel lev)
            light(lev, false);
        PARTS.values().forEach(Entity::discard);
        PARTS.clear();
        STEPS.clear();
        walk = List.of();
    }

    /** Strikes the boil the given number of times and tells how many strokes it has taken. */
    private static String strike(int times) {
        var bud = PARTS.get("bud");
        if (bud == null || bud.isRemoved()) return "No boil is laid";
        for (int i = 0; i < times; i++) bud.strike();
        return bud.gone() ? "The boil has burst"
                : "The boil took " + bud.hits() + " of 3 strokes";
    }

    /** Turns the player toward the point the given share of the way from the boil to the
     *  plug, by at most the given degrees in yaw and in pitch. */
    private static String look(ServerPlayer player, int share, int most) {
        var bud = PARTS.get("bud");
        var plug = PARTS.get("plug");
        if (bud == null || plug == null) return "Nothing is laid";
        var from = bud.getBoundingBox().getCenter();
        var to = plug.getBoundingBox().getCenter();
        var at = from.add(to.subtract(from).scale(share / 100.0));
        var eye = player.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        // Minecraft yaw faces +z at 0, hence atan2(-dx, dz). The turn is wrapped to -180..180 so
        // it takes the short way round.
        float yaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - player.getYRot());
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))) - player.getXRot();
        // Each turn is clamped to ±most degrees from the current view. Example: most 10 with a
        // wanted 40 degrees turns 10.
        player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(),
                player.getYRot() + Math.max(-most, Math.min(most, yaw)),
                player.getXRot() + Math.max(-most, Math.min(most, pitch)));
        return "Facing " + share + " hundredths of the way from the boil to the plug";
    }

    /** Stands the given steps before the named part to look at it and says how far away, from where. */
    private static String go(ServerPlayer player, String name, int back) {
        var part = PARTS.get(name);
        if (part == null || part.isRemoved()) return "No " + name + " is laid";
        // back may be as low as -10, which stands past the part, so the step is clamped to both
        // ends of the walk.
        var stand = off(player.serverLevel(),
                walk.get(Math.max(0, Math.min(walk.size() - 1, STEPS.get(name) - back))), side);
        var at = part.getBoundingBox().getCenter();
        face(player, stand, at);
        return String.format(Locale.ROOT, "At %s, %.1f blocks from the %s",
                stand.toShortString(), Math.sqrt(at.distanceToSqr(stand.getX() + 0.5,
                        stand.getY() + player.getEyeHeight(), stand.getZ() + 0.5)), name);
    }

    private static void face(ServerPlayer player, BlockPos stand, Vec3 at) {
        double dx = at.x - stand.getX() - 0.5;
        double dy = at.y - stand.getY() - player.getEyeHeight();
        double dz = at.z - stand.getZ() - 0.5;
        // Feet go to the block centre. dy is measured from the eye so the pitch aims the eye, not
        // the feet.
        player.teleportTo(player.serverLevel(), stand.getX() + 0.5, stand.getY(),
                stand.getZ() + 0.5,
                (float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))));
    }

    /**
     * Steps one cell away from the wall on the given side, where that side is blocked and
     * the cell away from it can be stood in; otherwise keeps the cell itself.
     */
    public static BlockPos off(ServerLevel level, BlockPos cell, Direction aside) {
        if (aside == null) return cell;
        var away = cell.relative(aside.getOpposite());
        // Moves off the wall only when that side is really blocked and the cell across can be
        // stood in.
        return !passable(level, cell.relative(aside)) && standable(level, away) ? away : cell;
    }

    private record Place(List<BlockPos> walk, int at, Direction way, int[] cells, Direction aside,
                         long host, long rim, long[] faces, double[] line,
                         int seen, double boil, double plug, double apart) {
        double cost() {
            // Each part out of sight costs 1500, so visibility outweighs everything else. Example:
            // seen 3, boil 2.0 blocks away, 70 degrees apart, 10 faces gives 0 + 0 + 0 + 40 = 40.
            return (3 - seen) * 1500
                    + (boil > 2.7 ? 500 : boil < 1.3 ? 400 : 0)
                    + Math.max(0, apart - 75) * 20
                    + faces.length * 4;
        }
    }

    private static String lay(ServerPlayer player, int plugFam, int budFam, int cordFam)
            throws CommandSyntaxException {
        var level = player.serverLevel();
        if (HollowManager.event(player) == null || !HollowDimension.is(level))
            return "You are not in a hollow";
        clear();
        var rock = (SurfacePath.Solid) (x, y, z) -> solid(level, new BlockPos(x, y, z));
        // The seed mixes the game time with the packed player position, so two lays seldom draw
        // the same cord.
        long seed = level.getGameTime() * 31L + player.blockPosition().asLong();
        // floorMod keeps the last two decimal digits in 0..99, even for a negative seed, so cu
        // lies in 6.5..9.47. Example: digits 50 give 6.5 + 150 / 100.0 = 8.0.
        double cu = 6.5 + 3L * Math.floorMod(seed, 100) / 100.0;
        // Dividing by 100 first takes the next two decimal digits, so cv varies independently of
        // cu.
        double cv = 6.5 + 3L * Math.floorMod(seed / 100, 100) / 100.0;

        // Every cell reachable on foot from where the player stands; each straight, level
        // run of them long enough is tried, the plug at one step and the boil BUD_BACK
        // steps before it.
        Place best = null;
        int places = 0, runs = 0;
        // With at = 7 and length = 10 a run holds steps 0 to 9. The plug sits at step 7, the boil
        // at 7 - BUD_BACK = 1, the watcher at step 0, and steps 8 and 9 give room past the plug.
        int at = 2 + 5, length = at + 3;
        var reached = reachable(level, player.blockPosition());
        var standing = new HashSet<>(reached);
        walking:
        for (var first : reached)
            for (var way : Direction.Plane.HORIZONTAL) {
                var found = new ArrayList<BlockPos>(length);
                // relative keeps the same y, so a run is straight and level, and every cell in it
                // is a standing cell.
                for (int k = 0; k < length && standing.contains(first.relative(way, k)); k++)
                    found.add(first.relative(way, k));
                if (found.size() < length) continue;
                runs++;

                var cell = found.get(at);
                var boil = found.get(at - BUD_BACK);

                // The open cross-section of the way at the plug's cell; null where it is too large.
                int[] cells = section(level, cell, way);
                if (cells == null) continue;

                for (var aside : new Direction[]{way.getClockWise(), way.getCounterClockWise()}) {
                    // The cord runs over the rock from the wall face beside the boil to the
                    // wall face beside the plug.
                    long host = wall(level, boil.above(), aside), rim = wall(level, cell.above(), aside);
                    long[] faces = host == NONE || rim == NONE ? null
                            : SurfacePath.find(rock, host, rim, 10);
                    // Also skips where either side has no wall face within three blocks.
                    if (faces == null || faces.length > 20) continue;
                    places++;

                    double[] line = SurfacePath.line(faces, SurfacePath.point(host, cu, cv),
                            SurfacePath.middle(rim), seed);
                    // Scored from where "view" stands the viewer, a step before the boil.
                    var stand = off(level, found.get(Math.max(0, at - BUD_BACK - 1)), aside);
                    var eye = new Vec3(stand.getX() + 0.5, stand.getY() + 1.62, stand.getZ() + 0.5);
                    // line holds x, y, z triples, so line.length / 6 is the index of its middle
                    // point. The same index, clamped, picks the face the cord lies on there.
                    int middle = line.length / 6;
                    int on = SurfacePath.side(faces[Math.min(middle, faces.length - 1)]);
                    int out = SurfacePath.side(host);
                    // The boil point is lifted 0.3 out of its face, and the cord point 0.2 out of
                    // its face, so the sight ray is not stopped by the rock they rest on.
                    var boilAt = new Vec3(line[0] + 0.3 * SurfacePath.DX[out],
                            line[1] + 0.3 * SurfacePath.DY[out], line[2] + 0.3 * SurfacePath.DZ[out]);
                    var plugAt = middle(cells);
                    int seen = (sees(level, eye, boilAt) ? 1 : 0)
                            + (sees(level, eye, new Vec3(line[3 * middle] + 0.2 * SurfacePath.DX[on],
                                    line[3 * middle + 1] + 0.2 * SurfacePath.DY[on],
                                    line[3 * middle + 2] + 0.2 * SurfacePath.DZ[on])) ? 1 : 0)
                            + (sees(level, eye, plugAt) ? 1 : 0);
                    var toBoil = boilAt.subtract(eye);
                    var toPlug = plugAt.subtract(eye);
                    // Rounding can push the dot product of two unit vectors just past ±1, and acos
                    // would then give NaN.
                    double apart = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                            toBoil.normalize().dot(toPlug.normalize())))));

                    var place = new Place(found, at, way, cells, aside, host, rim, faces, line,
                            seen, toBoil.length(), toPlug.length(), apart);
                    if (best == null || place.cost() < best.cost()) best = place;
                }
                // The search stops early only after both sides of a direction were scored. A cost
                // under GOOD (60) needs all three parts in sight, the boil 1.3 to 2.7 blocks from
                // the eye, and at most 14 faces with a small angle.
                if (best != null && best.cost() < GOOD) break walking;
            }
        if (best == null)
            return "No place for a plug on the " + runs + " straight and level runs of the "
                    + reached.size() + " cells reached on foot (the room the hollow is entered in"
                    + " has been seen shut)";
        walk = best.walk;
        side = best.aside;
        var shut = new CompoundTag();
        shut.putIntArray("cells", best.cells);
        shut.putInt("way", best.way.get3DDataValue());
        shut.putLong("seed", seed);
        // The plug is added first because the boil's data stores the plug's entity id.
        var plug = add(level, "plug", best.at, PICK_PLUG, plugFam, shut, middle(best.cells));
        double[] end = SurfacePath.middle(best.rim);
        var bud = new CompoundTag();
        bud.putLong("face", best.host);
        bud.putDouble("cu", cu);
        bud.putDouble("cv", cv);
        bud.putLongArray("cord", best.faces);
        bud.putDouble("ex", end[0]);
        bud.putDouble("ey", end[1]);
        bud.putDouble("ez", end[2]);
        bud.putDouble("length", SurfacePath.length(best.line));
        bud.putInt("target", plug.getId());
        bud.putLong("seed", seed);
        var budPart = add(level, "bud", best.at - BUD_BACK, PICK_BUD, budFam, bud,
                new Vec3(best.line[0], best.line[1], best.line[2]));
        budPart.getEntityData().set(HollowPart.CORD, cordFam);
        return String.format(Locale.ROOT,
                "Laid (the plug %s, the boil %s, its cord %s): a plug of %d cells at %s, %d faces of rock"
                        + " round it smeared, its boil %d steps before it on the %s wall, a cord of"
                        + " %.1f blocks over %d faces; the best of %d places on %d straight and level"
                        + " runs of the ways: from %d steps before the boil %d of 3 in sight (the boil,"
                        + " the cord's middle, the plug), the boil %.1f blocks from the eye and the plug"
                        + " %.1f, %.0f degrees apart",
                FAMILIES[plugFam], FAMILIES[budFam], FAMILIES[cordFam], best.cells.length / 3,
                walk.get(best.at).toShortString(), WallSmear.faces(rock::solid, best.cells, 4).length / 4,
                BUD_BACK, best.aside.getName(), bud.getDouble("length"), best.faces.length,
                places, runs, 1, best.seen, best.boil, best.plug, best.apart);
    }

    public static Vec3 middle(int[] cells) {
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < cells.length; i += 3) {
            x += cells[i] + 0.5;
            y += cells[i + 1] + 0.5;
            z += cells[i + 2] + 0.5;
        }
        // cells must hold at least one triple; an empty array gives NaN coordinates.
        int n = cells.length / 3;
        return new Vec3(x / n, y / n, z / n);
    }

    public static boolean sees(ServerLevel level, Vec3 eye, Vec3 at) {
        var hit = level.clip(new ClipContext(eye, at, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A hit within 0.3 blocks (0.09 squared) of the target still counts as seen. Targets lie
        // just off a rock face, so the ray may stop on that face.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(at) < 0.09;
    }

    private static HollowPart add(ServerLevel level, String name, int step, int pick, int family,
                                  CompoundTag geom, Vec3 at) {
        var part = HollowEntities.PART.get().create(level);
        part.set(pick, family, geom, at);
        level.addFreshEntity(part);
        PARTS.put(name, part);
        STEPS.put(name, step);
        return part;
    }

    /**
     * The wall on this side of the cell: a solid block reached within three blocks, every
     * block in between passable. Returns the packed face of that block turned back toward
     * the cell, or {@link #NONE} where another obstacle or nothing is met.
     */
    public static long wall(ServerLevel level, BlockPos cell, Direction aside) {
        var at = cell;
        for (int k = 0; k < 3; k++) {
            var next = at.relative(aside);
            // Only a full solid block ends the search with a face. A passable block lets it go on,
            // and anything else returns NONE.
            if (solid(level, next))
                return SurfacePath.face(next.getX(), next.getY(), next.getZ(),
                        aside.getOpposite().get3DDataValue());
            if (!passable(level, next)) return NONE;
            at = next;
        }
        return NONE;
    }

    /**
     * The passable cells of the way's cross-section through the cell, spread across and up
     * and down, as packed x, y, z triples. Null where it reaches more than two across, more
     * than one below or four above, or grows past {@link #SECTION_MOST} cells.
     */
    public static int[] section(ServerLevel level, BlockPos cell, Direction way) {
        var aside = way.getClockWise();
        var seen = new LinkedHashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        seen.add(cell);
        queue.add(cell);
        while (!queue.isEmpty()) {
            var at = queue.poll();
            for (var to : new BlockPos[]{at.relative(aside), at.relative(aside.getOpposite()),
                    at.above(), at.below()}) {
                if (seen.contains(to) || !passable(level, to)) continue;
                // Distance across the way, measured along the clockwise side. Moves along the way
                // are never queued, so the section stays in one plane.
                int across = (to.getX() - cell.getX()) * aside.getStepX()
                        + (to.getZ() - cell.getZ()) * aside.getStepZ();
                // The size check comes before adding, so a section never holds more than
                // SECTION_MOST cells.
                if (Math.abs(across) > 2 || to.getY() < cell.getY() - 1 || to.getY() > cell.getY() + 4
                        || seen.size() >= SECTION_MOST) return null;
                seen.add(to);
                queue.add(to);
            }
        }
        var cells = new int[3 * seen.size()];
        int i = 0;
        for (var at : seen) {
            cells[i++] = at.getX();
            cells[i++] = at.getY();
            cells[i++] = at.getZ();
        }
        return cells;
    }

    /** Every standing cell walkable from the start, stepping up or down one block at a time,
     *  after first dropping up to four blocks to find footing. */
    private static List<BlockPos> reachable(ServerLevel level, BlockPos from) {
        var start = from;
        // Drops at most four blocks. If no footing is found the last cell is used anyway and the
        // search may gather nothing beyond it.
        for (int d = 0; d < 4 && !standable(level, start); d++) start = start.below();
        var seen = new LinkedHashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        seen.add(start);
        queue.add(start);
        // Stops near REACHED cells. Cells come out in breadth-first order, so runs near the player
        // are tried first.
        while (!queue.isEmpty() && seen.size() < REACHED) {
            var at = queue.poll();
            for (var d : Direction.Plane.HORIZONTAL) for (int dy = 1; dy >= -1; dy--) {
                var to = at.relative(d).above(dy);
                if (seen.contains(to) || !standable(level, to)) continue;
                // A step up or down also needs the block two above the lower of the two cells free,
                // as headroom; a level step needs only the two the walker stands in.
                if (dy != 0 && !passable(level, (dy > 0 ? at : to).above(2))) continue;
                seen.add(to);
                queue.add(to);
            }
        }
        return new ArrayList<>(seen);
    }

    public static boolean passable(ServerLevel level, BlockPos at) {
        return level.getBlockState(at).getCollisionShape(level, at).isEmpty();
    }

    public static boolean solid(ServerLevel level, BlockPos at) {
        return level.getBlockState(at).isSolidRender(level, at);
    }

    public static boolean standable(ServerLevel level, BlockPos at) {
        // Two free blocks for body and head, with something to stand on below.
        return passable(level, at) && passable(level, at.above()) && !passable(level, at.below());
    }
}
