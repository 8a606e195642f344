package tremor.hollow.events;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.entity.Belly;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.HollowParts;
import tremor.hollow.parts.SurfacePath;

/**
 * The trap: a mouth in the floor of a way. An item dropped on it is
 * swallowed into the belly and the trap is sprung for good; a player who
 * steps on it is bitten. The tied kind also has a plug across the tunnel
 * {@link #BACK} steps further on, joined to the mouth by a cord, and opens
 * that plug when it springs or bites.
 */
final class Trap extends Placed {

    /** Steps the tied trap lies short of its plug. */
    static final int BACK = 4;

    private HollowPart mouth;
    private HollowPart plug;
    private BlockPos at;
    private boolean sprung;
    // ticks after springing when the swallowing and the drying sounds play
    private static final int SWALLOWS = 16;
    private static final int DRIES = 60;
    private long sprungAt;
    /**
     * Long.MIN_VALUE until the first bite.
     */
    private long bitAt = Long.MIN_VALUE;
    private int bites;

    private Trap(EventKind kind) {
        super(kind);
    }

    /** A trap tied by a cord to a plug a few steps on, in sight of it. */
    static Trap tied(Ways ways, int w) {
        List<BlockPos> path = ways.path(w);
        ServerLevel level = ways.level;
        for (int i : ways.candidates(w, 5, 2, 2)) {
            Direction heading = Ways.straight(path, i);
            BlockPos cell = path.get(i);
            // The trap lies BACK steps short of the plug at step i.
            BlockPos on = path.get(i - BACK);
            int[] cells = heading == null ? null : HollowParts.section(level, cell, heading);
            // The mouth sits on the floor's top face. The block under it must be solid and free of
            // block entities, and the trap cell must be standable.
            if (cells == null || !HollowParts.solid(level, on.below())
                    || !HollowParts.standable(level, on)
                    || level.getBlockState(on.below()).hasBlockEntity()) {
                ways.miss(heading == null ? "bent" : cells == null ? "no tunnel" : "no floor for the trap");
                continue;
            }
            // Every plug cell must be seen from the trap.
            if (!inSight(ways, on, cells)) {
                ways.miss("the plug out of sight of the trap");
                continue;
            }

            long floor = Ways.face(on.below(), Direction.UP);
            for (Direction aside : Ways.across(heading)) {
                long rim = HollowParts.wall(level, cell.above(), aside);
                long[] faces = rim == Long.MIN_VALUE ? null
                        : wandering(ways, floor, rim, 10, 18, ways.seed ^ on.asLong() * 29L);
                // Cords over 18 faces are refused.
                if (faces == null || faces.length > 18) {
                    ways.miss(rim == Long.MIN_VALUE ? "no rim" : "no cord");
                    continue;
                }
                // The tied kind runs as a PLATE event.
                Trap event = new Trap(EventKind.PLATE);
                long seed = ways.seed ^ on.asLong() * 31L;
                event.plug = event.plug(level, cells, heading, seed);
                CompoundTag geom = cord(faces, 8, 8, SurfacePath.middle(rim), seed, null);
                // The target ties the mouth's cord to the plug by id, so springing or biting opens
                // that plug.
                geom.putInt("target", event.plug.getId());
                geom.putBoolean("trap", true);
                // The mouth sits 0.02 over the floor face, in the middle of the trap cell.
                event.mouth = event.add(level, 3, 0, geom,
                        new Vec3(on.getX() + 0.5, on.getY() + 0.02, on.getZ() + 0.5));
                event.mouth.cordFamily(0);
                event.hold(faces);
                keepOpen(ways, cells);
                event.at = on;
                event.path = path;
                event.senseStep = i - BACK;
                event.answerStep = i;
                event.points.put("past", Vec3.atBottomCenterOf(path.get(Math.min(path.size() - 1, i + 3))).add(0, 1.4, 0));
                event.sense = new Vec3(on.getX() + 0.5, on.getY(), on.getZ() + 0.5);
                event.where = "the tied trap at " + text(on) + ", its plug " + BACK + " steps on at " + text(cell)
                        + " across " + heading.getName() + ", a cord over " + faces.length + " faces";
                ways.take(w, i - BACK - 1, i + 1);
                return event;
            }
        }
        return null;
    }

    /** Is every cell of the plug seen from the trap? */
    private static boolean inSight(Ways ways, BlockPos on, int[] cells) {
        // Cells are flat x, y, z triples; a trailing partial triple is skipped.
        for (int c = 0; c + 2 < cells.length; c += 3) {
            if (!ways.seen(on, new Vec3(cells[c] + 0.5, cells[c + 1] + 0.5, cells[c + 2] + 0.5), 7)) {
                return false;
            }
        }
        return true;
    }

    /** A trap on its own in the floor of a straight stretch of the way. */
    static Trap lay(Ways ways, int w) {
        List<BlockPos> path = ways.path(w);
        ServerLevel level = ways.level;
        for (int i : ways.candidates(w, 1, 1, 9)) {
            Direction heading = Ways.straight(path, i);
            BlockPos on = path.get(i);
            if (heading == null || !HollowParts.solid(level, on.below())
                    || !HollowParts.standable(level, on)
                    || level.getBlockState(on.below()).hasBlockEntity()) {
                ways.miss(heading == null ? "bent" : "no floor for the trap");
                continue;
            }
            Trap event = new Trap(EventKind.TRAP);
            CompoundTag geom = new CompoundTag();
            geom.putLong("face", Ways.face(on.below(), Direction.UP));
            geom.putLong("seed", ways.seed ^ on.asLong() * 37L);
            geom.putBoolean("trap", true);
            event.mouth = event.add(level, 3, 0, geom,
                    new Vec3(on.getX() + 0.5, on.getY() + 0.02, on.getZ() + 0.5));
            // The floor block under the lone trap is held from other events.
            event.held.add(on.below().asLong());
            event.at = on;
            event.path = path;
            event.answerStep = i;
            event.senseStep = i;
            event.sense = event.answer = new Vec3(on.getX() + 0.5, on.getY(), on.getZ() + 0.5);
            event.where = "the trap at " + text(on) + " in the floor of the way heading " + heading.getName();
            ways.take(w, i - 1, i + 1);
            return event;
        }
        return null;
    }

    @Override
    void tick(ServerLevel level, ServerPlayer player, long now) {
        // A missing or removed mouth does nothing.
        if (mouth == null || mouth.isRemoved()) {
            return;
        }
        if (sprung) {
            // Each sound plays only on the exact tick, SWALLOWS or DRIES ticks after springing.
            if (now - sprungAt == SWALLOWS) {
                level.playSound(null, at, SoundEvents.SPONGE_ABSORB, SoundSource.HOSTILE, 0.8f, 0.5f);
            } else if (now - sprungAt == DRIES) {
                level.playSound(null, at, SoundEvents.CHORUS_FLOWER_DEATH, SoundSource.HOSTILE, 1f, 0.8f);
            }
            // A sprung trap never swallows or bites again.
            return;
        }
        // This box is the trap's block, 0.2 wider on each side and reaching up to 0.6 over its
        // floor.
        AABB on = new AABB(at).inflate(0.2, 0, 0.2).setMaxY(at.getY() + 0.6);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, on, Entity::isAlive)) {
            // The stack is copied before the item is discarded. It is kept in the belly under the
            // ticking player's id.
            ItemStack stack = item.getItem().copy();
            item.discard();
            Belly.keep(level, stack, player.getUUID());
            mouth.swallow(stack);
            sprung = true;
            sprungAt = now;
            open();
            level.playSound(null, at, SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 1f, 0.6f);
            Tremor.LOGGER.info("Hollow events: the trap at {} sprang on {}: into the belly", text(at), stack);
            // One item springs the trap; any others on it stay where they lie.
            return;
        }
        // One sound plays, 38 ticks after the last bite.
        if (bitAt != Long.MIN_VALUE && now - bitAt == BiteRules.TRAP_OPENS_TICKS) {
            level.playSound(null, at, SoundEvents.HONEY_BLOCK_STEP, SoundSource.HOSTILE, 1f, 0.6f);
        }
        // the mark left by a bite is cleared once the trap is no longer resting
        if (bitAt != Long.MIN_VALUE && !BiteRules.resting(bitAt, now) && mouth.since()) {
            mouth.mark(false);
        }
        // only a player in survival, on the ground, standing on the trap's own block is bitten
        boolean stood = !player.isCreative() && !player.isSpectator()
                && player.onGround()
                && player.getBoundingBox().intersects(new AABB(at)
                        .deflate(0.15, 0, 0.15).setMaxY(at.getY() + 0.2));
        // The player's box must reach into the trap block, shrunk 0.15 on each side and only 0.2
        // high. BiteRules decides from that, the last bite and whether the trap is sprung.
        if (BiteRules.trapBites(sprung, bitAt, now, stood)) {
            bitAt = now;
            bites++;
            mouth.mark(true);
            bite(level, player, at, BiteRules.TRAP_BITE);
            // A bite opens the tied trap's plug, just as a swallow does.
            open();
            Tremor.LOGGER.info("Hollow events: the trap at {} bit the one who stepped on it", text(at));
        }
    }

    /** Opens the plug, if there is one still standing. */
    private void open() {
        // Lone traps have no plug, so this does nothing for them.
        if (plug != null && !plug.isRemoved()) {
            plug.open();
        }
    }

    @Override
    String describe() {
        // A negative openTicks is read as a shut plug.
        return super.describe() + (sprung
                ? " (sprung on a thing: safe"
                : " (open, bit " + bites + " times") + (plug == null ? ")"
                : plug.openTicks(plug.level().getGameTime()) < 0 ? ", its plug shut)" : ", its plug open)");
    }
}
