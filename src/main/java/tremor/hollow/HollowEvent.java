package tremor.hollow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import tremor.hollow.level.HeartClock;

/**
 * One hollow: one player swallowed into a box of the hollow level, the hearts beating in it, the
 * time it grants, and in the end how it went. Kept by {@link HollowManager}; its level is built and
 * run by {@code HollowLevels}.
 */
public final class HollowEvent {

    /** How a hollow ended. */
    public enum Outcome {
        /** Every heart broken. */
        VICTORY,
        /** Out over the box's edge with hearts still beating. */
        EDGE,
        /** The time ran out and the floor took the player, or the player died in it. */
        DEFEAT,
        /** Left without an outcome: logged out, taken out, or called off. */
        LEFT;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Where a hollow is: its level still being drawn, the player in it, or over. */
    enum Phase { DRAWING, RUNNING, ENDED }

    private final int id;
    private final UUID player;
    private final String name;
    private final ServerLevel level;
    private final int slot;
    private final BlockPos center;
    private final int radius;
    private final int asked;
    private final int marks;
    private final boolean nightmare;
    private final long seed;
    private final ResourceKey<Level> fromDimension;
    private final Vec3 fromPos;
    private final float fromYaw;
    private final float fromPitch;
    private final long began;

    /** The hearts still beating, in the order they were set. */
    private final List<BlockPos> hearts = new ArrayList<>();
    /** How many hearts have been broken. */
    int broken;
    /** Every heart ever set, twins and hearts grown back included once. */
    int set;
    /** The time the hearts grant on top of the base span. */
    final HeartClock clock = new HeartClock();
    /** Seconds the hollow lasts before the hearts grant more. */
    double baseSeconds;
    /** Game time the player arrived; -1 while the level is drawn. */
    long arrived = -1;
    /** How far the player has sunk into the floor, 0 to 1. */
    double sink;
    Phase phase = Phase.DRAWING;
    private Outcome outcome;
    private String why = "";

    HollowEvent(int id, UUID player, String name, ServerLevel level, int slot, BlockPos center, int radius,
            int asked, int marks, boolean nightmare, long seed, ResourceKey<Level> fromDimension, Vec3 fromPos,
            float fromYaw, float fromPitch, long began) {
        this.id = id;
        this.player = player;
        this.name = name;
        this.level = level;
        this.slot = slot;
        this.center = center;
        this.radius = radius;
        this.asked = asked;
        this.marks = marks;
        this.nightmare = nightmare;
        this.seed = seed;
        this.fromDimension = fromDimension;
        this.fromPos = fromPos;
        this.fromYaw = fromYaw;
        this.fromPitch = fromPitch;
        this.began = began;
    }

    /** Its number, told to the client with its state; never 0. */
    public int id() {
        return id;
    }

    /** The player in it. */
    public UUID player() {
        return player;
    }

    /** The player's name when it began. */
    public String name() {
        return name;
    }

    /** The hollow level it is built in. */
    public ServerLevel level() {
        return level;
    }

    /** The slot of the hollow level it takes. */
    public int slot() {
        return slot;
    }

    /** The middle of its box, where the player arrives. */
    public BlockPos center() {
        return center;
    }

    /** How far its box reaches from the middle on either side. */
    public int radius() {
        return radius;
    }

    /** How many hearts it was asked for. */
    public int heartsAsked() {
        return asked;
    }

    /** The marks it is built for. */
    public int marks() {
        return marks;
    }

    public boolean nightmare() {
        return nightmare;
    }

    public long seed() {
        return seed;
    }

    /** Where the player was taken from, and is put back. */
    public ResourceKey<Level> fromDimension() {
        return fromDimension;
    }

    public Vec3 fromPos() {
        return fromPos;
    }

    public float fromYaw() {
        return fromYaw;
    }

    public float fromPitch() {
        return fromPitch;
    }

    /** The hearts still beating. */
    public List<BlockPos> hearts() {
        return List.copyOf(hearts);
    }

    /** How many hearts have been broken so far. */
    public int broken() {
        return broken;
    }

    /** Whether this block is a heart still beating. */
    public boolean isHeart(BlockPos pos) {
        return hearts.contains(pos);
    }

    /** A heart set, or set again: it beats from now on. */
    public void addHeart(BlockPos pos) {
        if (!hearts.contains(pos)) {
            hearts.add(pos.immutable());
            set++;
        }
    }

    /** Takes a broken heart out; false when it was not beating. */
    boolean removeHeart(BlockPos pos) {
        return hearts.remove(pos);
    }

    /** Whether the player is in the level and it has not ended. */
    public boolean running() {
        return phase == Phase.RUNNING;
    }

    /** How it ended, or null while it runs. */
    public Outcome outcome() {
        return outcome;
    }

    /** Why it ended, in words; empty while it runs. */
    public String why() {
        return why;
    }

    void end(Outcome outcome, String why) {
        this.outcome = outcome;
        this.why = why;
        this.phase = Phase.ENDED;
    }

    /** How far the player has sunk into the floor, 0 to 1. */
    public double sink() {
        return sink;
    }

    /** The seconds it lasts in all so far: the base span and what the hearts have granted. */
    public double seconds() {
        return baseSeconds + clock.addedSeconds();
    }

    /** The share of its time left at game time {@code now}: 1 on arrival, 0 once it runs out. */
    public double breath(long now) {
        return arrived < 0 ? 1 : clock.breath(now - arrived, baseSeconds);
    }

    /** Whether the box holds this position, across; the box reaches the level's full height. */
    public boolean holds(BlockPos pos) {
        return Math.abs(pos.getX() - center.getX()) <= radius && Math.abs(pos.getZ() - center.getZ()) <= radius;
    }

    /** How far the point is across from the middle toward the box's nearest side: the larger of x and z. */
    public double across(Vec3 at) {
        return Math.max(Math.abs(at.x - (center.getX() + 0.5)), Math.abs(at.z - (center.getZ() + 0.5)));
    }

    String describe(long now) {
        return String.format(Locale.ROOT,
                "hollow #%d of %s in slot %d at %d %d %d (%d across): %s, %d of %d hearts beating (%d broken), "
                        + "%.0f s of %.0f s left (%.0f granted), sunk %.2f%s",
                id, name, slot, center.getX(), center.getY(), center.getZ(), radius, phase.name().toLowerCase(Locale.ROOT),
                hearts.size(), set, broken, Math.max(0, seconds() - (arrived < 0 ? 0 : (now - arrived) / 20.0)),
                seconds(), clock.addedSeconds(), sink,
                outcome == null ? "" : "; ended: " + outcome.id() + " (" + why + ")");
    }
}
