/*
 * Cuts small block snapshots out of already loaded chunks near a point and packs them into a
 * mirage payload. The public cut lays out the 9 by 9 grid of chunk positions around the point and
 * shuffles it with a seed. It then passes loaded chunks to the private cut until six pieces are
 * kept. The private cut judges each chunk from its heightmaps and may reject it. Otherwise it
 * records a bowl-shaped slab of blocks as palette indices, along with the biome's grass and
 * foliage colours.
 */
package tremor.wasteland;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.core.shape.DrainedBed;
import tremor.network.TremorMiragePayload;

/** Snapshots of loaded terrain around a point, packed into a mirage payload. */
final class Mirage {
    /**
     * PIECES caps how many chunks go in one payload; REACH is the radius in chunks, so 81
     * positions are tried; HIGH caps slab height in blocks and UNDER_MORE the extra depth dug
     * under the middle.
     */
    static final int PIECES = 6;
    static final int REACH = 4;
    static final int HIGH = 30, UNDER = 1, UNDER_MORE = 6;

    private Mirage() {
    }

    /**
     * Dimensions with a ceiling always yield the empty payload; elsewhere the result may still
     * hold fewer than PIECES pieces if too few nearby chunks are loaded or pass the checks.
     */
    static TremorMiragePayload cut(ServerLevel level, Vec3 home, long seed) {
        if (level.dimensionType().hasCeiling()) {
            return TremorMiragePayload.NONE;
        }
        long t0 = System.nanoTime();
        // Flooring before the shift keeps negative coordinates in the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 is chunk -1, not 0.
        int hx = (int) Math.floor(home.x) >> 4, hz = (int) Math.floor(home.z) >> 4;
        List<ChunkPos> positions = new ArrayList<>();
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                positions.add(new ChunkPos(hx + dx, hz + dz));
            }
        }
        // A fixed seed gives the same visiting order, so the same loaded chunks are picked again.
        Collections.shuffle(positions, new Random(seed ^ 0x31a6eL));
        List<TremorMiragePayload.Piece> pieces = new ArrayList<>();
        int bytes = 0;
        for (int i = 0; i < positions.size() && pieces.size() < PIECES; i++) {
            // getChunkNow only returns chunks already in memory, so nothing is loaded or generated
            // here; a null skips the position.
            LevelChunk chunk = level.getChunkSource().getChunkNow(positions.get(i).x, positions.get(i).z);
            TremorMiragePayload.Piece piece = chunk == null ? null : cut(level, chunk);
            if (piece != null) {
                pieces.add(piece);
                bytes += piece.cells().length;
            }
        }
        Tremor.LOGGER.info("wasteland mirage: {} chunks cut round {} {} in {} ({} KB) in {} ms",
                pieces.size(), (int) home.x, (int) home.z, level.dimension().location(), bytes / 1024,
                (System.nanoTime() - t0) / 1_000_000);
        return new TremorMiragePayload(pieces);
    }

    private static TremorMiragePayload.Piece cut(ServerLevel level, LevelChunk chunk) {
        int bx0 = chunk.getPos().getMinBlockX(), bz0 = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int[] real = new int[16 * 16], wlev = new int[16 * 16];
        int faucets = 0;
        for (int i = 0; i < real.length; i++) {
            // Columns are indexed as lz * 16 + lx.
            int lx = i & 15, lz = i >> 4;
            real[i] = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
            // Steps the height down while the block there is a log, so tree trunks do not raise
            // the surface.
            while (chunk.getBlockState(m.set(bx0 + lx, real[i], bz0 + lz)).is(BlockTags.LOGS)) {
                real[i]--;
            }
            wlev[i] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
            if (!chunk.getFluidState(m.set(bx0 + lx, wlev[i], bz0 + lz)).isEmpty()) {
                faucets++;
            }
        }
        int[] sortedReal = real.clone();
        Arrays.sort(sortedReal);
        // Median of the 256 surface heights (index 128), used as the chunk's reference level.
        int peak = sortedReal[sortedReal.length / 2];
        // Skip chunks that are mostly fluid or too uneven
        if (faucets > 64 || sortedReal[235] - sortedReal[20] > 10) {
            return null;
        }
        int[] bf = new int[16 * 16];
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int i = 0; i < real.length; i++) {
            int lx = i & 15, lz = i >> 4;
            // Square-ring distance from the centre scaled to 0..1: lx = 0 or 15 gives 1.0, lx = 1
            // gives 6.5 / 7.5 ≈ 0.87, lx = 7 gives about 0.07.
            double rd = Math.max(Math.abs(lx - 7.5), Math.abs(lz - 7.5)) / 7.5;
            double hole = DrainedBed.hash(bx0 + lx, bz0 + lz), vent = DrainedBed.hash((bz0 + lz) * 7, (bx0 + lx) * 3);
            // Ragged rim: outer-ring columns drop out where hole < 0.4, second-ring columns where
            // hole < 0.12; dropped columns are marked MAX_VALUE so the copy loop below never runs
            // for them.
            if ((rd > 0.99 && hole < 0.4) || (rd > 0.85 && hole < 0.12)) {
                bf[i] = Integer.MAX_VALUE;
                continue;
            }
            // Floor depth: at the rim rd = 1, so the floor is one block under the capped surface;
            // near the centre with vent = 1 it is round(0.996 * 6) = 6 more, so min(real, peak +
            // 2) - 7.
            bf[i] = Math.min(real[i], peak + 2) - 1 - (int) Math.round((1 - rd * rd) * UNDER_MORE * (0.4 + 0.6 * vent));
            lo = Math.min(lo, bf[i]);
            hi = Math.max(hi, wlev[i]);
        }
        // The slab spans the lowest floor to the highest world surface, clipped to HIGH blocks, so
        // tall columns lose their top.
        int height = Math.min(HIGH, hi - lo + 1);
        Map<BlockState, Integer> states = new HashMap<>();
        List<Integer> palette = new ArrayList<>();
        // Cells are laid out y-major then z then x; byte 0 means empty, and other values are
        // palette index + 1.
        byte[] cells = new byte[16 * 16 * height];
        for (int i = 0; i < real.length; i++) {
            int lx = i & 15, lz = i >> 4;
            for (int y = bf[i]; y <= Math.min(wlev[i], lo + height - 1); y++) {
                BlockState state = chunk.getBlockState(m.set(bx0 + lx, y, bz0 + lz));
                if (state.isAir() || state.getBlock() instanceof LiquidBlock) {
                    continue;
                }
                Integer idx = states.get(state);
                if (idx == null) {
                    // At most 255 distinct states fit a byte after the +1 shift; blocks with
                    // further new states are left empty.
                    if (palette.size() == 255) {
                        continue;
                    }
                    states.put(state, idx = palette.size());
                    palette.add(Block.getId(state));
                }
                cells[((y - lo) * 16 + lz) * 16 + lx] = (byte) (idx + 1);
            }
        }
        BlockPos mid = new BlockPos(bx0 + 8, peak, bz0 + 8);
        Biome biome = level.getBiome(mid).value();
        // peak - lo gives the median surface's height inside the slab; colours are sampled at the
        // chunk centre at median height.
        return new TremorMiragePayload.Piece(height, peak - lo, biome.getGrassColor(mid.getX(), mid.getZ()),
                biome.getFoliageColor(), palette.stream().mapToInt(Integer::intValue).toArray(), cells);
    }
}
