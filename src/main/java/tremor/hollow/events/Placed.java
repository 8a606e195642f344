package tremor.hollow.events;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import tremor.hollow.HollowEntities;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.HollowParts;
import tremor.hollow.parts.SurfacePath;

/**
 * One event laid along a way: where on the way it is sensed and answered, the points and steps the
 * commands aim at, the blocks it holds against breaking, and the parts it set. Each kind fills these
 * in its own static {@code lay} and overrides what it does on a tick, a noise or a broken heart.
 */
abstract class Placed {
    final EventKind kind;

    /** The way it lies along, the very list the walkthrough is handed. */
    List<BlockPos> path;
    /** The steps of the way where it is first met and where it is answered. */
    int senseStep;
    int answerStep;
    /** Where it is first met and where it is answered; either may be null. */
    Vec3 sense;
    Vec3 answer;
    /** More named points to aim at, and the steps they are seen from. */
    final Map<String, Vec3> points = new LinkedHashMap<>();
    final Map<String, Integer> steps = new HashMap<>();
    /** Where it lies, told. */
    String where = "";
    /** Blocks (packed positions) other events and the player leave alone while it stands. */
    final LongSet held = new LongOpenHashSet();
    /** The walker's own line through what it dug, if it dug anything. */
    List<Vec3> walk = List.of();
    /** The parts it set, taken away when it ends. */
    final List<HollowPart> parts = new ArrayList<>();
    /** Whether the walkthrough has met it. */
    boolean walked;
    /** Its slowest tick so far. */
    long worstNanos;

    Placed(EventKind kind) {
        this.kind = kind;
    }

    /** Sets a part of the given kind and family at {@code at} and keeps it with this event. */
    HollowPart add(ServerLevel level, int kind, int family, CompoundTag geom, Vec3 at) {
        HollowPart part = HollowEntities.PART.get().create(level);
        part.set(kind, family, geom, at);
        level.addFreshEntity(part);
        parts.add(part);
        return part;
    }

    /** Holds the blocks a cord lies on, so the cord is not cut from under it. */
    void hold(long[] faces) {
        for (long face : faces) {
            held.add(BlockPos.asLong(SurfacePath.x(face), SurfacePath.y(face), SurfacePath.z(face)));
        }
    }

    /** A plug of flesh over the way's cross-section, shut, facing along the way. */
    HollowPart plug(ServerLevel level, int[] cells, Direction heading, long seed) {
        CompoundTag geom = new CompoundTag();
        geom.putIntArray("cells", cells);
        geom.putInt("way", heading.get3DDataValue());
        geom.putLong("seed", seed);
        return add(level, HollowPart.PLUG, 1, geom, HollowParts.middle(cells));
    }

    /** The named point: {@code sense}, {@code answer} or one of {@link #points}; null when there is none. */
    Vec3 point(String name) {
        return switch (name) {
            case "sense" -> sense;
            case "answer" -> answer;
            default -> points.get(name);
        };
    }

    /** The step a named point is met at; a point without a step of its own goes with the answer. */
    int stepOf(String name) {
        return switch (name) {
            case "sense" -> senseStep;
            case "answer" -> answerStep;
            default -> steps.getOrDefault(name, answerStep);
        };
    }

    /** What it does each tick the player is in the hollow. */
    void tick(ServerLevel level, ServerPlayer player, long now) {
    }

    /** A noise of some loudness at {@code at}. */
    void noise(ServerLevel level, Vec3 at, double loudness, long now) {
    }

    /** A heart was broken; whether this event holds it. */
    boolean heartBroken(ServerLevel level, BlockPos pos, long now) {
        return false;
    }

    /** Whether it holds this heart from being broken. */
    boolean holdsHeart(BlockPos heart) {
        return false;
    }

    /** Takes its parts away. */
    void end(ServerLevel level) {
        parts.forEach(Entity::discard);
        parts.clear();
    }

    String describe() {
        return kind.id() + ": " + where;
    }

    /** A block position told as "x y z". */
    static String text(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /**
     * The geometry of a part with a cord: rooted on the first face at {@code cu, cv} sixteenths, laid
     * over the faces to {@code end}. Writes {@code face}, {@code cu}, {@code cv}, {@code cord},
     * {@code ex}/{@code ey}/{@code ez}, {@code length} and {@code seed}; where the cord starts goes
     * into {@code boilOut} when it is given.
     */
    static CompoundTag cord(long[] faces, double cu, double cv, double[] end, long seed, double[] boilOut) {
        double[] line = SurfacePath.line(faces, SurfacePath.point(faces[0], cu, cv), end, seed);
        CompoundTag geom = new CompoundTag();
        geom.putLong("face", faces[0]);
        geom.putDouble("cu", cu);
        geom.putDouble("cv", cv);
        geom.putLongArray("cord", faces);
        geom.putDouble("ex", end[0]);
        geom.putDouble("ey", end[1]);
        geom.putDouble("ez", end[2]);
        geom.putDouble("length", SurfacePath.length(line));
        geom.putLong("seed", seed);
        if (boilOut != null) {
            System.arraycopy(line, 0, boilOut, 0, 3);
        }
        return geom;
    }

    /** What a face adds at most to a cord's path, so cords wander instead of running straight. */
    static final double WANDER = 1.5;

    /**
     * A path of faces from one face to another within {@code reach} blocks, wandering by the seed;
     * null when there is none or it runs over more than {@code most} faces.
     */
    static long[] wandering(Ways ways, long fromFace, long toFace, int reach, int most, long seed) {
        long[] faces = SurfacePath.find(ways.rock, fromFace, toFace, reach,
                face -> WANDER * unit(seed ^ face * 0x9E3779B97F4A7C15L));
        return faces == null || faces.length > most ? null : faces;
    }

    /** A number from 0 to 1 drawn from the bits of {@code h}. */
    private static double unit(long h) {
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Keeps a plug's cells as open way, so no other event digs or builds into them. */
    static void keepOpen(Ways ways, int[] cells) {
        for (int c = 0; c + 2 < cells.length; c += 3) {
            ways.open.add(BlockPos.asLong(cells[c], cells[c + 1], cells[c + 2]));
        }
    }

    /** A bite from below: the one standing on {@code at} is hurt. */
    static void bite(ServerLevel level, ServerPlayer player, BlockPos at, float damage) {
        player.hurt(level.damageSources().generic(), damage);
    }
}
