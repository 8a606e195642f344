package tremor.depth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.core.depth.DepthShelter;
import tremor.core.depth.DepthTunnels;
import tremor.core.depth.DepthWall;
import tremor.core.math.SeedMix;
import tremor.item.TremorItems;
import tremor.lair.Lairs;
import tremor.sound.TrialCues;

public final class Depth {

    enum Phase { ENTERING, INSIDE, ENDING }
    private static int visibility = 48;

    /**
     * Crumbles every eaten shelter over a second: its blocks turn to water from
     * the last one placed, and its lights dim with what is left.
     */
    private static void breakShelters(Event e, ServerLevel level) {
        // Nothing crumbles before the chase has started.
        if (e.chase < 0) return;
        for (int i = 1; i <= 7; i++) {
            List<BlockPos> blocks = e.shelters.get(i);
            double left = e.eaten[i] < 0 ? 1.0
                : Math.max(0.0, Math.min(1.0, 1.0 - (level.getGameTime() - e.eaten[i]) / 20.0));
            if (blocks == null || blocks.isEmpty() || left >= 1.0) continue;
            // keep is taken from the list as it stands. For example, 40 blocks with left 0.75
            // keeps 30, and once left reaches 0 the list empties.
            int keep = (int) Math.floor(blocks.size() * left);
            while (blocks.size() > keep) {
                BlockPos pos = blocks.remove(blocks.size() - 1);
                BlockState was = level.getBlockState(pos);
                // Only blocks other than air, light and water get the break effect. Water is set
                // either way.
                if (!was.isAir() && !was.is(Blocks.LIGHT) && !was.is(Blocks.WATER)) {
                    level.levelEvent(2001, pos, Block.getId(was));
                }
                // Flag 2 sends the change to clients without updating neighbours.
                level.setBlock(pos, Blocks.WATER.defaultBlockState(), 2);
            }
            // The bulbs dim as the shelter goes.
            int light = (int) Math.round(Depth.SHELTER_LIGHT * left);
            for (BlockPos pos : blocks) {
                BlockState here = level.getBlockState(pos);
                // Waterlogged lights, the ones under the chains, are skipped here, so they never
                // dim.
                if (!here.is(Blocks.LIGHT) || (boolean) here.getValue(LightBlock.WATERLOGGED)) continue;
                if ((int) here.getValue(LightBlock.LEVEL) == light) continue;
                // With left 0.75 the level is round(7.5) = 8. At level 0 the light is removed.
                level.setBlock(pos, light > 0 ? here.setValue(LightBlock.LEVEL, light) : Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /** Ends the trial, clears the beam and fades the player to black. */
    private static void finish(Event e, ServerPlayer player, ServerLevel level, String said, String part) {
        // "OUT".equals(part) gives false for a null part rather than throwing.
        Lairs.trialOver(player, "OUT".equals(part), e.m.fromLevel, e.m.fromPos);
        TrialCues.depthEnd(player, "OUT".equals(part), e.inTunnels >= 0, e.lunge >= 0);
        clearBeam(e, level);
        e.phase = Phase.ENDING;
        // ticks restarts so that the ENDING phase counts from this call.
        e.ticks = 0;
        e.m.said = said;
        status(player, part);
        blackout(player, true, 20);
    }

    /* The blocks a shelter's palette is picked from. */
    private static final Block[] SHELL = {
            Blocks.DEEPSLATE, Blocks.COBBLED_DEEPSLATE, Blocks.BLACKSTONE, Blocks.BASALT,
            Blocks.TUFF, Blocks.CRACKED_DEEPSLATE_BRICKS, Blocks.DEEPSLATE_TILES,
            Blocks.SMOOTH_BASALT, Blocks.MUD, Blocks.POLISHED_BLACKSTONE
    };
    /** Light level of a whole shelter's bulbs; they dim from it as the shelter crumbles. */
    static final int SHELTER_LIGHT = 10;
    /** The lowest y a shelter's hanging chain reaches. */
    static final int CHAIN_BOTTOM = 4;

    /** One unit of the route build, and the chunks it touches. */
    record Piece(Set<Long> chunks, Runnable work) {}

    /** Keeps the route's chunks loaded while the run uses them. */
    private static final TicketType<ChunkPos> ROUTE_TICKET =
            TicketType.create("tremor_depth_route", Comparator.comparingLong(ChunkPos::toLong), 36000);
    /** Nanoseconds of block placement a server tick spends on the route. */
    static final long LAY_NANOS = 8_000_000L;
    /** A larger placement budget per tick. */
    static final long BLACK_NANOS = 20_000_000L;
    /** Cells per wall or tunnel piece. */
    static final int LAY_PIECE = 256;

    private static void lay(Event e, ServerLevel level, long nanos) {
        long t0 = System.nanoTime();
        e.layTicks++;
        // The budget is checked before each piece, so a tick can overrun it by one piece's work at
        // most.
        while (!e.laying.isEmpty() && System.nanoTime() - t0 < nanos) {
            // A piece that is not ready ends the whole tick, so the pieces behind it keep their
            // order.
            for (long c : e.laying.peek().chunks()) {
                // Never loads a chunk: the piece waits until all of its chunks are loaded.
                if (level.getChunkSource().getChunkNow(ChunkPos.getX(c), ChunkPos.getZ(c)) == null) {
                    e.layWorst = Math.max(e.layWorst, System.nanoTime() - t0);
                    return;
                }
            }
            e.laying.poll().work().run();
        }
        e.layWorst = Math.max(e.layWorst, System.nanoTime() - t0);
        if (e.laying.isEmpty()) {
            // This is logged each time lay finds the queue empty after its work.
            Tremor.LOGGER.info("depth: the route built in {} more ticks, the slowest {} ms",
                    e.layTicks, String.format(Locale.ROOT, "%.1f", e.layWorst / 1e6));
            TrialRuns.built(e.run);
        }
    }

    /** Whether this run may lay its route now, rather than wait for another run's build. */
    private static boolean layTurn(Event e) {
        if (TrialRuns.build(e.run)) return true;
        // This is logged once per run, however many ticks the run waits.
        if (!e.waitedTurn) {
            e.waitedTurn = true;
            Tremor.LOGGER.info("depth: {} waits for another run's build to lay its route", e.run);
        }
        return false;
    }

    /** The shelters from {@code from} to the far end, one piece each. */
    private static List<Piece> shelterPieces(Event e, ServerLevel level, int from) {
        List<Piece> pieces = new ArrayList<>();
        for (int i = from; i <= 7; i++) {
            final int n = i;
            BlockPos o = BlockPos.containing(e.route.x(i), e.route.y(i), e.route.z(i));
            // The chunks under the four corners around the shelter.
            Set<Long> near = new HashSet<>();
            for (int dx = -8; dx <= 8; dx += 16) {
                for (int dz = -8; dz <= 8; dz += 16) {
                    // For example, at x 20 the corners are x 12 and 28, in chunks 0 and 1. >> 4
                    // floors, so x -3 falls in chunk -1.
                    near.add(ChunkPos.asLong((o.getX() + dx) >> 4, (o.getZ() + dz) >> 4));
                }
            }
            pieces.add(new Piece(near, () -> buildShelter(e, level, n)));
        }
        return pieces;
    }

    /** Tickets every chunk the pieces touch and records them on the run; returns how many. */
    private static int ticket(Event e, ServerLevel level, Collection<Piece> pieces) {
        Set<Long> chunks = new HashSet<>();
        pieces.forEach(piece -> chunks.addAll(piece.chunks()));
        // The set gives each chunk one ticket, even when several pieces share it.
        for (long l : chunks) {
            ChunkPos at = new ChunkPos(l);
            level.getChunkSource().addRegionTicket(ROUTE_TICKET, at, 0, at);
        }
        e.routeChunks.addAll(chunks);
        return chunks.size();
    }

    private static void buildShelter(Event e, ServerLevel level, int i) {
        BlockPos origin = BlockPos.containing(e.route.x(i), e.route.y(i), e.route.z(i));
        // The seed depends only on the run seed and i, so a shelter rebuilt for the same run gets
        // the same palette. The three picks may repeat.
        Random pick = new Random(SeedMix.of(SeedMix.of(e.seed, 0x5DEECE66DL), i));
        Block[] palette = {SHELL[pick.nextInt(SHELL.length)], SHELL[pick.nextInt(SHELL.length)], SHELL[pick.nextInt(SHELL.length)]};
        // The order here matters, since breakShelters removes from the end. First the cluster
        // goes, then the hanging chain from its bottom up, then the lamp, and the shell last.
        List<BlockPos> blocks = new ArrayList<>();
        // This reads route points i - 1 and i + 1, so shelters 1 to 7 need route points 0 to 8.
        for (int[] c : DepthShelter.cells(e.seed, i, e.route.x(i + 1) - e.route.x(i - 1), e.route.z(i + 1) - e.route.z(i - 1))) {
            BlockPos pos = origin.offset(c[0], c[1], c[2]);
            // c[3] from 0 to 2 picks from the palette, 3 clears the cell to air, and 4 hangs a
            // lantern.
            BlockState state = c[3] == 3 ? Blocks.AIR.defaultBlockState()
                                         : c[3] == 4 ? Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true)
                                                     : palette[c[3]].defaultBlockState();
            level.setBlock(pos, state, 2);
            e.built.add(pos);
            blocks.add(pos);
        }
        // The road's direction across the shelter.
        double ax = e.route.x(i + 1) - e.route.x(i - 1);
        double az = e.route.z(i + 1) - e.route.z(i - 1);
        // A chain link with a waterlogged light under it.
        BlockState link = Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.WATERLOGGED, true);
        int[] lamp = DepthShelter.chain(e.seed, i, ax, az);
        BlockPos fix = origin.offset(lamp[0], lamp[1], lamp[2]);
        level.setBlock(fix, link, 2);
        level.setBlock(fix.below(), Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15).setValue(LightBlock.WATERLOGGED, true), 2);
        e.built.add(fix);
        e.built.add(fix.below());
        blocks.add(fix);
        blocks.add(fix.below());
        // A chain hangs from the shelter down to CHAIN_BOTTOM.
        int[] chain = DepthShelter.rope(e.seed, i, ax, az);
        // If the chain would start below CHAIN_BOTTOM, no link is placed.
        for (int y = origin.getY() + chain[1]; y >= CHAIN_BOTTOM; y--) {
            BlockPos pos = new BlockPos(origin.getX() + chain[0], y, origin.getZ() + chain[2]);
            level.setBlock(pos, link, 2);
            e.built.add(pos);
            blocks.add(pos);
        }
        if (i == 1) {
            // The first shelter gets a cluster of chains, each ending in a light.
            for (int[] c : DepthShelter.cluster(e.seed, i, ax, az)) {
                // c[3] links hang above the light, so c[3] = 0 gives a bare light.
                for (int n = 0; n <= c[3]; n++) {
                    BlockPos pos = origin.offset(c[0], c[1] - n, c[2]);
                    level.setBlock(pos, n < c[3] ? link
                                                 : Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15).setValue(LightBlock.WATERLOGGED, true), 2);
                    e.built.add(pos);
                    blocks.add(pos);
                }
            }
        }
        // This replaces any earlier list for this shelter.
        e.shelters.put(i, blocks);
    }

    /** The blocks of the wall across the mouth. */
    private static final Block[] WALL = {Blocks.COBBLED_DEEPSLATE, Blocks.DEEPSLATE, Blocks.BLACKSTONE};

    /** The wall across the mouth, in pieces of {@link #LAY_PIECE} cells, turned to face the route. */
    private static List<Piece> wallPieces(Event e, ServerLevel level) {
        List<int[]> cells = DepthWall.cells(e.seed, Depth.visibility);
        int[] n = DepthWall.facing(e.route);
        int h = e.route.hole();
        BlockPos mouth = BlockPos.containing(e.route.x(h), e.route.y(h), e.route.z(h));
        List<Piece> pieces = new ArrayList<>();
        for (int from = 0; from < cells.size(); from += Depth.LAY_PIECE) {
            // subList is a view, so cells must not change size while these pieces are queued.
            List<int[]> part = cells.subList(from, Math.min(cells.size(), from + Depth.LAY_PIECE));
            Set<Long> chunks = new HashSet<>();
            for (int[] c : part) {
                // This rotation must match the one in buildWall, or a piece waits on chunks other
                // than the ones it writes. With n = (1, 0), x = mouth.x + c[2] and z = mouth.z +
                // c[0].
                chunks.add(ChunkPos.asLong((mouth.getX() - n[1] * c[0] + n[0] * c[2]) >> 4,
                                           (mouth.getZ() + n[0] * c[0] + n[1] * c[2]) >> 4));
            }
            pieces.add(new Piece(chunks, () -> buildWall(e, level, part)));
        }
        return pieces;
    }

    private static void buildWall(Event e, ServerLevel level, List<int[]> cells) {
        int[] n = DepthWall.facing(e.route);
        int h = e.route.hole();
        BlockPos mouth = BlockPos.containing(e.route.x(h), e.route.y(h), e.route.z(h));
        for (int[] c : cells) {
            BlockPos pos = mouth.offset(-n[1] * c[0] + n[0] * c[2], c[1],
                                        n[0] * c[0] + n[1] * c[2]);
            // Only cells between y 1 and 196 are placed.
            if (pos.getY() > 196 || pos.getY() < 1) continue;
            BlockState state = c[3] == 3 ? Blocks.WATER.defaultBlockState() : WALL[c[3]].defaultBlockState();
            // Flag 18 is 2 plus 16: clients get the change, and neighbour shapes are not updated.
            level.setBlock(pos, state, 18);
            e.built.add(pos);
            // The wall's water cells go into keep, so tunnelCells leaves them as they are.
            if (c[3] == 3) e.keep.add(pos);
        }
    }

    /** Whether the player has gone through the mouth into the tunnels. */
    private static boolean through(Event e, ServerPlayer player) {
        int[] n = DepthWall.facing(e.route);
        int h = e.route.hole();
        BlockPos mouth = BlockPos.containing(e.route.x(h), e.route.y(h), e.route.z(h));
        Vec3 c = player.position().add(0, player.getBbHeight() / 2.0f, 0).subtract(Vec3.atCenterOf(mouth));
        // in is the offset along the facing, and across is the sideways offset. The player counts
        // as through only when more than 0.9 in and within 0.8 of the mouth's centre, sideways and
        // up.
        double in = c.x * n[0] + c.z * n[1];
        double across = -c.x * n[1] + c.z * n[0];
        if (in > 0.9 && Math.abs(across) < 0.8 && Math.abs(c.y) < 0.8) {
            return true;
        }
        // Otherwise, whether the player already stands in an open tunnel cell past the mouth.
        double[] cell = e.cells(player.position().add(0, player.getBbHeight() / 2.0f, 0));
        // Kind 0 is a kind that tunnelCells lays as water.
        return cell[2] >= 1.4
                && e.tunnels().kind((int) Math.floor(cell[0]), (int) Math.floor(cell[1]), (int) Math.floor(cell[2])) == 0;
    }

    /** The rock of the tunnel walls. */
    private static final Block[] ROCK = WALL;
    static final int SHUT_CELLS = 2;
    static final int BLOW_TICKS = 36;
    private static final double CLIMB_DABS = 1.2;
    static final double CLOSE_AFTER_POOL = 1.2;
    static final double CLOSE_AFTER_OUT = 4.0;
    static final double SEAL = 3.0;
    static final double CLOSE = 7.0;
    static final int CLOSE_LEAST = 10;
    static final int CLOSE_MORE = 10;
    private static final int WAY_LOOK = 4000;
    static final int FLOATING_LAMP_LIGHT = 15;
    private static final String LAMP_TAG = "tremor_depth_lamp";
    static final int SKIP_DARK = 12;
    static final int SKIP_LIGHT = 30;
    private static int lookFlags;
    static final int SEEP_EVERY = 100;
    static final int SEEP_TICKS = 60;
    static final int DRAIN_EVERY = 260;
    private static final int SEEP_BREAKER = -6220032;
    private static final int SEEP_CRACKS = 4;
    private static final double STAIN_DABS = 0.4;
    private static final int WALL_AT = 7;
    private static final int WALL_WIDTH = 13;
    private static final int WALL_HEIGHT = 9;
    private static final double WALL_WAIT = 1.0;

    /** A rock block picked from a hash of the position. */
    public static BlockState rock(BlockPos pos) {
        // The multiply and the top 31 bits spread neighbouring positions, and the index is never
        // negative. The same position always gets the same block.
        return ROCK[(int) Math.floorMod(pos.asLong() * -7046029254386353131L >>> 33, (long) ROCK.length)].defaultBlockState();
    }

    /**
     * Where the tunnel lanterns hang: at the top of the open column over every
     * cell of kind 3 or 6. Where that spot lies in the four cells above a
     * pocket, the lantern moves to the first side cell of kind 2, or is left out.
     */
    static List<Long> lanterns(DepthTunnels t) {
        List<Long> out = new ArrayList<>();
        List<int[]> way = t.way();
        Set<Long> necks = new HashSet<>();
        for (int p : t.pockets()) {
            int[] w = way.get(p);
            for (int b = 1; b <= 4; b++) {
                // b is the vertical axis; up() climbs along it.
                necks.add(DepthTunnels.key(w[0], w[1] + b, w[2]));
            }
        }
        for (Map.Entry<Long, Integer> c : t.cells().entrySet()) {
            int kind = c.getValue();
            if (kind != 3 && kind != 6) continue;
            long at = up(t, c.getKey());
            if (necks.contains(at)) {
                at = Long.MIN_VALUE;
                // Sides are tried in the order +a, -a, +k, -k. Long.MIN_VALUE marks that no side
                // was found.
                for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}}) {
                    long side = DepthTunnels.key(DepthTunnels.a(c.getKey()) + d[0],
                            DepthTunnels.b(c.getKey()), DepthTunnels.k(c.getKey()) + d[2]);
                    int sideKind = t.cells().getOrDefault(side, -1);
                    if (sideKind == 2) {
                        at = up(t, side);
                        break;
                    }
                }
            }
            if (at != Long.MIN_VALUE) out.add(at);
        }
        return out;
    }

    /** Climbs from the cell while the one above it is open (kind 2, 3, 4 or 6). */
    private static long up(DepthTunnels t, long c) {
        while (true) {
            long above = DepthTunnels.key(DepthTunnels.a(c), DepthTunnels.b(c) + 1, DepthTunnels.k(c));
            int k = t.cells().getOrDefault(above, -1);
            // A cell missing from the map reads as -1 and stops the climb.
            if (k != 2 && k != 3 && k != 4 && k != 6) return c;
            c = above;
        }
    }

    /** The tunnel cells in pieces of {@link #LAY_PIECE}, then the furnishing as a last piece. */
    private static List<Piece> tunnelPieces(Event e, ServerLevel level) {
        List<Map.Entry<Long, Integer>> cells = new ArrayList<>(e.tunnels().cells().entrySet());
        List<Piece> pieces = new ArrayList<>();
        for (int from = 0; from < cells.size(); from += Depth.LAY_PIECE) {
            List<Map.Entry<Long, Integer>> part = cells.subList(from, Math.min(cells.size(), from + Depth.LAY_PIECE));
            Set<Long> chunks = new HashSet<>();
            for (Map.Entry<Long, Integer> c : part) {
                chunks.add(ChunkPos.asLong(e.cell(c.getKey())));
            }
            pieces.add(new Piece(chunks, () -> tunnelCells(e, level, part)));
        }
        // This piece touches no chunks, so lay never waits on it. As the last piece, it runs after
        // every cell is set, which the lanterns and the barrel rely on.
        pieces.add(new Piece(Set.of(), () -> furnishTunnels(e, level)));
        return pieces;
    }

    private static void tunnelCells(Event e, ServerLevel level, List<Map.Entry<Long, Integer>> cells) {
        for (Map.Entry<Long, Integer> c : cells) {
            BlockPos pos = e.cell(c.getKey());
            if (pos.getY() > 198) continue;
            BlockState here = level.getBlockState(pos);
            int kind = c.getValue();
            BlockState state;
            switch (kind) {
                case 1:
                    state = rock(pos);
                    break;
                case 2:
                case 4:
                case 8:
                    state = Blocks.AIR.defaultBlockState();
                    break;
                case 3:
                case 6:
                    state = Blocks.AIR.defaultBlockState();
                    break;
                case 9:
                    state = Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);
                    break;
                default:
                    state = Blocks.WATER.defaultBlockState();
                    break;
            }
            BlockState want = state;
            // Rock replacing the ground of the room levels: what stood there is remembered.
            boolean roomRock = kind == 1 && DepthTunnels.k(c.getKey()) >= 4
                    && DepthTunnels.k(c.getKey()) <= 12 && !here.is(Blocks.WATER) && !e.built.contains(pos)
                    && !here.is(ROCK[0]) && !here.is(ROCK[1]) && !here.is(ROCK[2]);
            if (roomRock) {
                e.ground.put(pos.immutable(), here);
            } else if (kind == 1 ? !here.is(Blocks.WATER) : here == want || e.keep.contains(pos)) {
                continue;
            }
            place(level, pos, want);
            e.built.add(pos);
        }
    }

    /** Hangs the lanterns, fills the barrel, adds the things and room lights, and the oil at the crossings. */
    private static void furnishTunnels(Event e, ServerLevel level) {
        BlockState lantern = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        for (long c : lanterns(e.tunnels())) {
            BlockPos pos = e.cell(c);
            if (pos.getY() > 198) continue;
            place(level, pos, lantern);
            e.built.add(pos);
            Tremor.LOGGER.info("depth: a lantern hung at {} {} {}", pos.getX(), pos.getY(), pos.getZ());
        }
        int[] bc = e.tunnels().barrel();
        // The barrel is filled only when its cell was laid as a barrel. A barrel cell above y 198
        // is skipped by tunnelCells, so it stays unfilled.
        if (level.getBlockEntity(e.cell(bc[0], bc[1], bc[2])) instanceof BarrelBlockEntity barrel) {
            barrel.clearContent();
            barrel.setItem(13, new ItemStack(TremorItems.UV_LAMP.get()));
            RandomSource r = level.getRandom();
            for (int n = 0; n < 6; n++) {
                int slot = r.nextInt(barrel.getContainerSize());
                int count = r.nextInt(3);
                // Slot 13 is the centre of the barrel and holds the lamp. Draws for it, or with
                // count 0, are skipped, so up to six more stacks go in, and a later draw can
                // replace an earlier one.
                if (slot == 13 || count <= 0) continue;
                barrel.setItem(slot, new ItemStack(r.nextBoolean() ? Items.COBWEB : Items.BONE, count));
            }
        }
        things(e, level);
        roomLights(e, level, bc);
        /* Rock around the first two side cells of each crossing that is not a loop becomes oil. */
        for (DepthTunnels.Crossing c : e.tunnels().crossings()) {
            if (c.loop()) continue;
            // This takes at most two side cells, and fewer when the side is shorter.
            for (int n = 0; n < Math.min(2, c.side().size()); n++) {
                int[] s = c.side().get(n);
                for (int[] d : DepthTunnels.NEIGHBOURS) {
                    if (e.tunnels().kind(s[0] + d[0], s[1] + d[1], s[2] + d[2]) == 1) {
                        BlockPos pos = e.cell(s[0] + d[0], s[1] + d[1], s[2] + d[2]);
                        place(level, pos, TremorBlocks.OIL_MASS.get().defaultBlockState());
                        e.built.add(pos);
                    }
                }
            }
        }
    }

}
