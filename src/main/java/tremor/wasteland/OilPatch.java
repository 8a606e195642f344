/*
 * Turns a scattered patch of ground columns into oil bed or oil blocks and puts the original
 * blocks back afterwards. The constructor takes blot offsets and ticks from BellyLayout, checks
 * each spot for a suitable surface block, and keeps the surviving cells ordered by tick. turn
 * converts one cell to an oil bed, and deepen also replaces solid blocks below it with oil. fill
 * and back undo these steps using the states each Cell recorded before it changed. restoreNow
 * returns every turned cell to its recorded blocks.
 */
package tremor.wasteland;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import tremor.block.OilBedBlock;
import tremor.block.TremorBlocks;
import tremor.block.WastelandLayerBlock;
import tremor.core.shape.BellyLayout;

/** A patch of ground columns that can be turned into oil and restored. */
final class OilPatch {
    /**
     * Flag value 18 combines the vanilla update-clients (2) and known-shape (16) bits, so changes
     * reach clients without neighbour shape updates.
     */
    private static final int FLAGS = 18;
    private static final BlockParticleOption SPECK =
            new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.BLACK_CONCRETE.defaultBlockState());
    /**
     * Height of the bed surface within its block, 13/16.
     */
    static final double BED_TOP = 0.8125;

    private final ServerLevel level;
    private final List<Cell> cells = new ArrayList<>();

    /**
     * One column; tick orders cells for spreading, and on marks it as currently an oil bed.
     */
    static final class Cell {
        final BlockPos top;
        final BlockState[] old; // the top block and the two above it before turning
        final int tick;
        boolean on;
        /**
         * States of blocks replaced by oil below top, deepest first; empty when not deepened.
         */
        BlockState[] under = new BlockState[0];

        Cell(BlockPos top, BlockState[] old, int tick) {
            this.top = top;
            this.old = old;
            this.tick = tick;
        }

        double bedTop() {
            return top.getY() + BED_TOP;
        }
    }

    /**
     * Each blot supplies x offset, z offset and tick relative to near; spots failing column are
     * dropped.
     */
    OilPatch(ServerLevel level, BlockPos near, long seed, double radius, int spreadTicks) {
        this.level = level;
        for (int[] b : BellyLayout.blots(seed, radius, spreadTicks)) {
            Cell cell = column(near.getX() + b[0], near.getY(), near.getZ() + b[1], b[2]);
            if (cell != null) {
                cells.add(cell);
            }
        }
        // List.sort is stable, so cells with equal ticks keep blot order.
        cells.sort(Comparator.comparingInt(c -> c.tick));
    }

    /**
     * Scans from y0 + 2 down to y0 - 2 and judges only the first non-clearable block. It must be
     * solid, have no block entity, two clearable blocks and then a fluid-free block above it, and
     * solid horizontal neighbours, or the column is rejected.
     */
    private Cell column(int x, int y0, int z, int tick) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = y0 + 2; y >= y0 - 2; y--) {
            if (clearable(level.getBlockState(m.set(x, y, z)))) {
                continue;
            }
            if (!solid(m) || level.getBlockEntity(m) != null
                    || !clearable(level.getBlockState(m.set(x, y + 1, z)))
                    || !clearable(level.getBlockState(m.set(x, y + 2, z)))
                    || !level.getBlockState(m.set(x, y + 3, z)).getFluidState().isEmpty()) {
                return null;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (!solid(m.set(x, y, z).move(d))) {
                    return null;
                }
            }
            return new Cell(new BlockPos(x, y, z),
                    new BlockState[] {level.getBlockState(m.set(x, y, z)), level.getBlockState(m.set(x, y + 1, z)),
                            level.getBlockState(m.set(x, y + 2, z))}, tick);
        }
        return null;
    }

    private static boolean clearable(BlockState state) {
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced()
                || state.getBlock() instanceof WastelandLayerBlock || state.is(Blocks.SNOW));
    }

    /**
     * Oil beds do not count as solid, so a spot beside an already turned cell fails column and
     * deepen checks.
     */
    private boolean solid(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isCollisionShapeFullBlock(level, pos) && state.getFluidState().isEmpty()
                && !state.is(TremorBlocks.OIL_BED.get());
    }

    /**
     * Sends to each player separately and skips players whose eyes are within 2.5 blocks of the
     * point.
     */
    static void specks(ServerLevel level, double x, double y, double z, int count, double spread, double speed) {
        for (ServerPlayer player : level.players()) {
            if (player.getEyePosition().distanceToSqr(x, y, z) > 2.5 * 2.5) {
                level.sendParticles(player, SPECK, false, x, y, z, count, spread, speed, spread, 0);
            }
        }
    }

    List<Cell> cells() {
        return cells;
    }

    /**
     * Linear search; if two cells share x and z, the first in tick order is returned.
     */
    Cell at(int x, int z) {
        for (Cell c : cells) {
            if (c.top.getX() == x && c.top.getZ() == z) {
                return c;
            }
        }
        return null;
    }

    /**
     * Does nothing for a cell already on; the two blocks above are cleared before the bed is
     * placed.
     */
    void turn(Cell cell) {
        if (cell.on) {
            return;
        }
        cell.on = true;
        BlockPos.MutableBlockPos m = cell.top.mutable();
        level.setBlock(m.setY(cell.top.getY() + 2), Blocks.AIR.defaultBlockState(), FLAGS);
        level.setBlock(m.setY(cell.top.getY() + 1), Blocks.AIR.defaultBlockState(), FLAGS);
        level.setBlock(cell.top, TremorBlocks.OIL_BED.get().defaultBlockState(), FLAGS);
        specks(level, cell.top.getX() + 0.5, cell.bedTop() + 0.35, cell.top.getZ() + 0.5, 2, 0.3, 0.1);
    }

    /**
     * Goes down from top one block at a time and stops at the first block that is not solid, has a
     * block entity, or has a non-solid horizontal neighbour. Only blocks above that stop turn to
     * oil, together with top.
     */
    int deepen(Cell cell, int depth) {
        turn(cell);
        List<BlockState> under = new ArrayList<>();
        BlockPos.MutableBlockPos m = cell.top.mutable();
        for (int d = 1; d < depth; d++) {
            boolean closed = solid(m.set(cell.top.getX(), cell.top.getY() - d, cell.top.getZ()))
                    && level.getBlockEntity(m) == null;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                closed &= solid(m.set(cell.top.getX(), cell.top.getY() - d, cell.top.getZ()).move(dir));
            }
            if (!closed) {
                break;
            }
            // Inserting at index 0 stores the deepest block first; depth 3 with both blocks closed
            // gives under = [top - 2, top - 1].
            under.add(0, level.getBlockState(m.set(cell.top.getX(), cell.top.getY() - d, cell.top.getZ())));
        }
        cell.under = under.toArray(new BlockState[0]);
        BlockState oil = TremorBlocks.OIL.get().defaultBlockState();
        for (int i = 0; i < cell.under.length; i++) {
            level.setBlock(m.set(cell.top.getX(), cell.top.getY() - cell.under.length + i, cell.top.getZ()), oil, FLAGS);
        }
        level.setBlock(cell.top, oil, FLAGS);
        // Number of oil blocks placed, counting top; depth 1 or less returns 1.
        return cell.under.length + 1;
    }

    /**
     * Puts the under blocks back at the same positions deepen used and sets top back to an oil bed
     * if the cell is still on.
     */
    void fill(Cell cell) {
        BlockPos.MutableBlockPos m = cell.top.mutable();
        for (int i = 0; i < cell.under.length; i++) {
            level.setBlock(m.set(cell.top.getX(), cell.top.getY() - cell.under.length + i, cell.top.getZ()),
                    cell.under[i], FLAGS);
        }
        cell.under = new BlockState[0];
        if (cell.on) {
            level.setBlock(cell.top, TremorBlocks.OIL_BED.get().defaultBlockState(), FLAGS);
        }
    }

    private void back(Cell c) {
        fill(c);
        c.on = false;
        // Lifts entities standing on the lower bed shape onto the restored top block before it is
        // set.
        Block.pushEntitiesUp(TremorBlocks.OIL_BED.get().defaultBlockState(), c.old[0], level, c.top);
        BlockPos.MutableBlockPos m = c.top.mutable();
        level.setBlock(c.top, c.old[0], FLAGS);
        level.setBlock(m.setY(c.top.getY() + 1), c.old[1], FLAGS);
        level.setBlock(m.setY(c.top.getY() + 2), c.old[2], FLAGS);
        if (level.random.nextInt(2) == 0) {
            specks(level, c.top.getX() + 0.5, c.top.getY() + 1.2, c.top.getZ() + 0.5, 1, 0.3, 0.05);
        }
    }

    /**
     * Only cells still on are restored; the rest are left as they are.
     */
    void restoreNow() {
        for (Cell c : cells) {
            if (c.on) {
                back(c);
            }
        }
    }
}
