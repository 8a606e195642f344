/*
 * Keeps a few server-sent terrain pieces floating as mirages around the player and the hole during
 * a wasteland wave. Three entry points drive it: accept swaps in a new piece list, the client tick
 * grows and advances the shown slots, and the after-block-entities render stage bakes pieces and
 * draws the visible ones. Static state is shared between them: the piece list, the shown slots,
 * one reusable bake level, one reusable transforming vertex consumer and a frame-timing tally. A
 * piece must be baked before a slot can pick it. Placement reads the hole position, hole height
 * and wave direction from WastelandGround's state.
 */
package tremor.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import tremor.Tremor;
import tremor.client.wasteland.WastelandGround;
import tremor.network.TremorMiragePayload;
import tremor.network.TremorWastelandPayload;
import tremor.wasteland.Wasteland;

/**
 * Shows the terrain pieces the server sent as flickering mirages ahead of the
 * player in the wasteland while a wave is on.
 *
 * Each piece is baked once into vertex lists, one piece a frame, and what is drawn
 * is that mesh moved, turned and maybe flipped into place.
 */
public final class MirageRenderer {

    /** Mirages at a time at the most. */
    static final int SHOWN = 4;
    /** Seconds into the wave before the first one. */
    static final double FIRST = 2.0;
    /** Seconds between each further one. */
    static final double EVERY = 3.5;
    /** Never placed closer to the player than this. */
    static final double PLACE_NEAR = 40.0;
    /** A mirage closer to the player than this goes. */
    static final double NEAREST = 30.0;
    /** Least distance between two mirages. */
    static final double APART = 30.0;
    /**
     * Distance ahead of the player, along forward, for a normal placement: 25 to 60 blocks.
     */
    static final double AHEAD_MIN = 25.0;
    static final double AHEAD_MORE = 35.0;
    /**
     * Sideways offset for a normal placement, on a random side: 28 to 48 blocks.
     */
    static final double SIDE_MIN = 28.0;
    static final double SIDE_MORE = 20.0;
    /**
     * Distance past the hole along the wave direction: 25 to 60 blocks, with up to 45 blocks to
     * either side.
     */
    static final double BEYOND_MIN = 25.0;
    static final double BEYOND_MORE = 35.0;
    static final double BEYOND_SIDE = 45.0;
    /** Within this of the hole some are placed beyond it. */
    static final double BEYOND_FROM = 120.0;
    /**
     * A hop moves the mirage 8 to 22 blocks in a random direction.
     */
    static final double HOP = 8.0;
    static final double HOP_MORE = 14.0;
    /**
     * Height of the piece's bottom above the hole: 5 to 15 blocks, plus 4 more for placements
     * beyond the hole.
     */
    static final double LIFT = 5.0;
    static final double LIFT_MORE = 10.0;
    static final double LIFT_BEYOND = 4.0;
    /** Largest sideways jump of a jerk. */
    static final double JERK = 3.0;
    /** Pieces baked to more vertices than this are never shown. */
    static final int MAX_VERTICES = 30000;

    /**
     * Replaced as a whole, never changed in place; an empty list makes both the tick and the
     * render return early.
     */
    private static List<Piece> pieces = List.of();
    /**
     * Slots are only ever added in onClientTick and are dropped all together, whenever the pieces
     * change or the wave stops.
     */
    private static final List<Shown> shown = new ArrayList<>();
    /**
     * Points at a level and piece only while bake runs.
     */
    private static final PieceLevel bakeLevel = new PieceLevel();
    /** Reused for every piece drawn. */
    private static final Posed posed = new Posed();

    /**
     * Summed over render frames and reset after each log line.
     */
    private static int statFrames;
    private static long statVertices;
    private static long statNanos;

    private MirageRenderer() {}

    /**
     * A server cut with its palette resolved to block states; meshes stays null until baked, which
     * is how the render loop finds the next piece to bake and how pick skips pieces that are not
     * ready.
     */
    private static final class Piece {
        final TremorMiragePayload.Piece cut;
        final BlockState[] palette;
        Map<RenderType, VertexList> meshes;
        int vertices;

        Piece(TremorMiragePayload.Piece cut) {
            this.cut = cut;
            // Cut indices are one-based, with 0 meaning air, so palette[i] serves index i + 1.
            this.palette = new BlockState[cut.palette().length];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = Block.stateById(cut.palette()[i]);
            }
        }

        /**
         * Anything outside the 16 by 16 columns and the cut's height reads as air, so neighbour
         * lookups during baking leave faces on the piece's borders drawn. An index of 3 gives
         * palette[2]; 0, or an index past the palette, gives air.
         */
        BlockState at(int x, int y, int z) {
            if (x < 0 || x > 15 || z < 0 || z > 15 || y < 0 || y >= cut.height()) {
                return Blocks.AIR.defaultBlockState();
            }
            int k = cut.at(x, y, z);
            return k == 0 || k > palette.length ? Blocks.AIR.defaultBlockState() : palette[k - 1];
        }
    }

    /**
     * One slot's state. A new slot starts unplaced with one tick of flicker, so its first tick
     * ends the flicker and tries a placement.
     */
    private static final class Shown {
        Piece piece;
        boolean placed;
        boolean leaving;
        /** Once the flicker ends, jump a short way instead of being placed anew. */
        boolean hop;
        boolean visible;
        /** Upside down. */
        boolean flipped;
        double x;
        double y;
        double z;
        /** Quarter turns about the vertical. */
        int yaw;
        /** Ticks until the next glitch. */
        int wait;
        /** Ticks of flickering left. */
        int flicker = 1;
        /** Ticks of jerking left. */
        int jerk;
        /**
         * Jerk offsets and extra quarter turns, rolled afresh on every tick while jerk lasts and
         * zero otherwise. They are added only when culling and drawing, never to the stored
         * position.
         */
        double jx;
        double jy;
        double jz;
        int jyaw;
    }

    /**
     * The new list is filled before it is swapped in, and the slots are cleared so none keeps a
     * piece from the old list.
     */
    public static void accept(TremorMiragePayload payload) {
        List<Piece> next = new ArrayList<>();
        for (TremorMiragePayload.Piece cut : payload.pieces()) {
            next.add(new Piece(cut));
        }
        pieces = next;
        shown.clear();
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        pieces = List.of();
        shown.clear();
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Outside the wasteland the pieces are dropped too; when only the wave stops, the baked
        // pieces are kept for the next wave.
        if (mc.level == null || mc.player == null || mc.level.dimension() != Wasteland.KEY) {
            pieces = List.of();
            shown.clear();
            return;
        }
        TremorWastelandPayload s = WastelandGround.state();
        if (!s.waving() || s.waveStart() < 0L || pieces.isEmpty()) {
            shown.clear();
            return;
        }
        // A pause freezes the slots as they are, without clearing them.
        if (mc.isPaused()) return;

        // One more mirage every few seconds of the wave, up to the most.
        double since = (mc.level.getGameTime() - s.waveStart()) / 20.0;
        // Slots grow with wave time. At 1 s, floor(-0.29) + 1 gives 0. At 9 s, floor(2) + 1 gives
        // 3. At 20 s, floor(5.14) + 1 gives 6, which is capped to 4.
        int wanted = (int) Math.max(0.0, Math.min(SHOWN, Math.floor((since - FIRST) / EVERY) + 1.0));
        while (shown.size() < wanted) {
            shown.add(new Shown());
        }

        // Randomness comes from the player's random source; the player's position is taken once
        // for all slots this tick.
        RandomSource r = mc.player.getRandom();
        double px = mc.player.getX();
        double pz = mc.player.getZ();
        for (Shown c : shown) tick(c, r, s, px, pz);
    }

    /**
     * Steps in order: start leaving if the mirage is too near or behind, glitch if it is steady,
     * run the flicker, then roll the jerk offsets.
     */
    private static void tick(Shown c, RandomSource r, TremorWastelandPayload s, double px, double pz) {
        // ahead below -8 means more than 8 blocks behind the player along forward.
        if (c.placed && !c.leaving
                && (Math.hypot(c.x - px, c.z - pz) < NEAREST || ahead(c, s, px, pz) < -8.0)) {
            // Too close, or already behind the player: it flickers out.
            c.leaving = true;
            c.flicker = 2 + r.nextInt(3);
        }
        // Only a steady mirage counts down wait: one that is placed, not leaving and not
        // flickering.
        if (c.placed && !c.leaving && c.flicker == 0 && --c.wait <= 0) {
            glitch(c, r);
        }

        if (c.flicker > 0) {
            // Each flicker tick shows or hides the mirage on a coin toss; an unplaced slot stays
            // hidden.
            c.visible = c.placed && r.nextBoolean();
            if (--c.flicker == 0) {
                // When the flicker ends, an arriving mirage becomes steady; a leaving or unplaced
                // one is moved.
                if (c.placed && !c.leaving) {
                    c.visible = true;
                } else {
                    // A hop is tried only if a glitch asked for one, and a failed hop falls back
                    // to a fresh placement. After a hop the mirage flickers 1 to 3 ticks and is
                    // visible at once. After a new placement it flickers 5 to 12 ticks, starting
                    // hidden. A failed placement flickers 10 ticks unplaced and then tries again.
                    boolean hop = c.hop && hop(c, r, px, pz);
                    c.hop = false;
                    c.leaving = false;
                    // A hop keeps the piece, height, yaw and flip; only x and z change.
                    c.placed = hop || place(c, r, s, px, pz);
                    c.flicker = hop ? 1 + r.nextInt(3) : c.placed ? 5 + r.nextInt(8) : 10;
                    c.visible = hop;
                }
            }
        } else {
            c.visible = c.placed;
        }

        if (c.jerk > 0) {
            c.jerk--;
            c.jx = (r.nextDouble() * 2.0 - 1.0) * JERK;
            c.jy = (r.nextDouble() * 2.0 - 1.0) * JERK * 0.5;
            c.jz = (r.nextDouble() * 2.0 - 1.0) * JERK;
            // About one tick in five adds 1 to 3 extra quarter turns.
            c.jyaw = r.nextInt(5) == 0 ? 1 + r.nextInt(3) : 0;
        } else {
            c.jz = 0.0;
            c.jy = 0.0;
            c.jx = 0.0;
            c.jyaw = 0;
        }
    }

    /** The position of the placed mirage nearest to {@code (x, z)}, or null if there is none. */
    public static double[] nearest(double x, double z) {
        // Only placed slots count, hidden flickering ones included; on equal distances the earlier
        // slot wins.
        Shown best = null;
        for (Shown c : shown) {
            if (c.placed && (best == null || Math.hypot(c.x - x, c.z - z) < Math.hypot(best.x - x, best.z - z))) {
                best = c;
            }
        }
        return best == null ? null : new double[] { best.x, best.y, best.z };
    }

    /** Jerks, flips, turns or hops a placed mirage, then waits a while for the next. */
    private static void glitch(Shown c, RandomSource r) {
        // Of the draws, 40% jerk for 3 to 9 ticks, 22% flip with a 1 or 2 tick jerk, 18% turn, and
        // 20% hop.
        double g = r.nextDouble();
        if (g < 0.4) {
            c.jerk = 3 + r.nextInt(7);
        } else if (g < 0.62) {
            c.flipped = !c.flipped;
            c.jerk = 1 + r.nextInt(2);
        } else if (g < 0.8) {
            // The turn adds 1 to 3 quarters, so yaw always changes; & 3 wraps it, so yaw 3 plus 2
            // gives 1.
            c.yaw = (c.yaw + 1 + r.nextInt(3)) & 3;
            c.jerk = 1;
        } else {
            // A hop goes out through the leaving flicker, and tick moves the mirage when that
            // flicker ends.
            c.hop = true;
            c.leaving = true;
            c.flicker = 1 + r.nextInt(3);
        }
        c.wait = 10 + r.nextInt(40);
    }

    /**
     * Up to six random tries. Each must stay PLACE_NEAR from the player and APART from the other
     * placed mirages. On failure the position is left as it was and false is returned.
     */
    private static boolean hop(Shown c, RandomSource r, double px, double pz) {
        for (int t = 0; t < 6; t++) {
            double a = r.nextDouble() * 2.0 * Math.PI;
            double d = HOP + r.nextDouble() * HOP_MORE;
            double x = c.x + Math.cos(a) * d;
            double z = c.z + Math.sin(a) * d;
            if (Math.hypot(x - px, z - pz) >= PLACE_NEAR && !crowded(c, x, z)) {
                c.x = x;
                c.z = z;
                return true;
            }
        }
        return false;
    }

    /**
     * Signed distance of the mirage along forward; negative means it is behind the player.
     */
    private static double ahead(Shown c, TremorWastelandPayload s, double px, double pz) {
        double[] f = forward(s, px, pz);
        return (c.x - px) * f[0] + (c.z - pz) * f[1];
    }

    /** Towards the hole, or the wave's direction when standing on top of it. */
    private static double[] forward(TremorWastelandPayload s, double px, double pz) {
        double lx = s.holeX() - px;
        double lz = s.holeZ() - pz;
        double d = Math.hypot(lx, lz);
        // Within 4 blocks of the hole, the wave direction is used instead of normalising a vector
        // near zero.
        return d > 4.0
                ? new double[] { lx / d, lz / d }
                : new double[] { s.dirX(), s.dirZ() };
    }

    private static boolean place(Shown c, RandomSource r, TremorWastelandPayload s, double px, double pz) {
        double[] f = forward(s, px, pz);
        // When the player is within 120 blocks of the hole, about 40% of tries go beyond it.
        boolean lakeNear = Math.hypot(s.holeX() - px, s.holeZ() - pz) < BEYOND_FROM;

        for (int t = 0; t < 8; t++) {
            double lift = LIFT + r.nextDouble() * LIFT_MORE;
            double x;
            double z;

            if (lakeNear && r.nextDouble() < 0.4) {
                // Beyond the hole, along the wave's direction.
                double a = BEYOND_MIN + r.nextDouble() * BEYOND_MORE;
                double side = (r.nextDouble() * 2.0 - 1.0) * BEYOND_SIDE;
                // (dirX, dirZ) runs along the wave and (-dirZ, dirX) across it. With direction (1,
                // 0), a = 30 and side = 10, the spot is holeX + 30, holeZ + 10.
                x = s.holeX() + a * s.dirX() - side * s.dirZ();
                z = s.holeZ() + a * s.dirZ() + side * s.dirX();
                lift += LIFT_BEYOND;
            } else {
                // Ahead of the player and off to one side.
                double a = AHEAD_MIN + r.nextDouble() * AHEAD_MORE;
                double side = (r.nextBoolean() ? 1 : -1) * (SIDE_MIN + r.nextDouble() * SIDE_MORE);
                // The same split along forward, which makes the spot 25 to 60 blocks ahead and 28
                // to 48 to one side.
                x = px + a * f[0] - side * f[1];
                z = pz + a * f[1] + side * f[0];
            }

            // A spot that is too near or crowded costs a try.
            if (Math.hypot(x - px, z - pz) < PLACE_NEAR || crowded(c, x, z)) continue;
            c.piece = pick(c, r);
            // With no usable baked piece, placing gives up at once rather than trying other spots.
            if (c.piece == null) return false;

            c.x = x;
            c.z = z;
            // y is the piece's centre, since it is drawn about its middle. For height 20 and lift
            // 8, y is holeY + 18 and the bottom is at holeY + 8.
            c.y = s.holeY() + lift + c.piece.cut.height() / 2.0;
            c.yaw = r.nextInt(4);
            // Three placements in ten start upside down.
            c.flipped = r.nextInt(10) < 3;
            c.wait = 20 + r.nextInt(50);
            return true;
        }
        return false;
    }

    /**
     * The slot itself and unplaced slots are ignored.
     */
    private static boolean crowded(Shown c, double x, double z) {
        for (Shown o : shown) {
            if (o != c && o.placed && Math.hypot(o.x - x, o.z - z) < APART) {
                return true;
            }
        }
        return false;
    }

    /** A baked piece no other mirage shows, or else any baked one. */
    private static Piece pick(Shown c, RandomSource r) {
        int n = pieces.size();
        // A random start spreads the choice over the list. pieces is never empty here, because
        // tick returns early on an empty list.
        int start = r.nextInt(n);
        Piece fallback = null;
        for (int i = 0; i < n; i++) {
            Piece p = pieces.get((start + i) % n);
            // Unbaked pieces and those over MAX_VERTICES are passed over, so null comes back when
            // no piece qualifies.
            if (p.meshes == null || p.vertices > MAX_VERTICES) {
                continue;
            }
            boolean held = false;
            for (Shown o : shown) {
                // Held means another placed slot already shows this piece.
                held |= o != c && o.placed && o.piece == p;
            }
            if (!held) {
                return p;
            }
            if (fallback == null) {
                fallback = p;
            }
        }
        return fallback;
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || pieces.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.dimension() != Wasteland.KEY) return;

        // At most one piece baked a frame.
        for (Piece piece : pieces) {
            // Baking continues even while nothing is shown, so pieces are ready when the wave
            // needs them.
            if (piece.meshes == null) {
                bake(level, piece);
                break;
            }
        }

        if (shown.isEmpty()) return;

        long t0 = System.nanoTime();
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        // The loop runs per render type so each buffer is fetched once, filled with every mirage,
        // then flushed. The buffer is fetched only when some mirage has a mesh of that type.
        for (RenderType type : RenderType.chunkBufferLayers()) {
            VertexConsumer out = null;
            for (Shown c : shown) {
                // A piece holds meshes only for the render types its blocks used, so get can
                // return null.
                VertexList mesh = c.visible && c.piece != null ? c.piece.meshes.get(type) : null;
                if (mesh == null || !seen(event, c)) continue;

                if (out == null) out = buffers.getBuffer(type);
                // The one Posed instance is reset for each mirage before its mesh goes through it.
                mesh.emit(posed.set(out, level, c, cam), 0F, 0F, 0F);
                statVertices += mesh.size();
            }
            if (out != null) buffers.endBatch(type);
        }
        statNanos += System.nanoTime() - t0;

        // After 600 frames the log line gives per-frame averages: total vertices divided by 600
        // and total time divided by 600.
        if (++statFrames == 600) {
            Tremor.LOGGER.info(String.format(Locale.ROOT,
                    "wasteland mirage: %d shown, %d vertices and %.2f ms a frame",
                    shown.size(), statVertices / statFrames, statNanos / 1e6 / statFrames));
            statFrames = 0;
            statNanos = 0L;
            statVertices = 0L;
        }
    }

    private static boolean seen(RenderLevelStageEvent event, Shown c) {
        // A sphere around the piece's centre that holds it however it is turned,
        // with room for a jerk.
        double r = Math.sqrt(128.0 + c.piece.cut.height() * c.piece.cut.height() / 4.0) + 3.0;
        double x = c.x + c.jx;
        double y = c.y + c.jy;
        double z = c.z + c.jz;

        return event.getFrustum().isVisible(new AABB(x - r, y - r, z - r, x + r, y + r, z + r));
    }

    private static void bake(ClientLevel level, Piece piece) {
        long t0 = System.nanoTime();
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        RandomSource random = RandomSource.create();
        // Neighbour culling, tint and light read from the piece through this level rather than
        // from the world.
        bakeLevel.set(level, piece);

        Map<RenderType, VertexList> meshes = new HashMap<>();
        PoseStack pose = new PoseStack();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int y = 0; y < piece.cut.height(); y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = piece.at(x, y, z);
                    // Only blocks drawn by a baked model are included; other render shapes are
                    // skipped.
                    if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;

                    pos.set(x, y, z);
                    BakedModel model = dispatcher.getBlockModel(state);
                    ModelData data = model.getModelData(bakeLevel, pos, state, ModelData.EMPTY);
                    // Seeding from the state and position gives the same model variant choice the
                    // world would make at that position.
                    random.setSeed(state.getSeed(pos));

                    for (RenderType type : model.getRenderTypes(state, random, data)) {
                        pose.pushPose();
                        // Vertices land in piece-local coordinates from 0 to 16 wide and 0 to
                        // height tall, which Posed later centres.
                        pose.translate(x, y, z);
                        // The true argument makes the dispatcher check neighbours, so faces
                        // against solid blocks of the piece are culled.
                        dispatcher.renderBatched(state, pos, bakeLevel, pose,
                                meshes.computeIfAbsent(type, t -> new VertexList()), true, random, data, type);
                        pose.popPose();
                    }
                }
            }
        }

        // Cleared so the level and piece are not kept after the bake.
        bakeLevel.set(null, null);
        piece.meshes = meshes;
        // This total is what pick checks against MAX_VERTICES.
        piece.vertices = meshes.values().stream().mapToInt(VertexList::size).sum();

        Tremor.LOGGER.info("wasteland mirage: a piece {} high baked to {} vertices in {} ms",
                piece.cut.height(), piece.vertices, (System.nanoTime() - t0) / 1_000_000);
    }

    /** A level that holds only the piece being baked, at the origin, under full sky light. */
    private static final class PieceLevel implements BlockAndTintGetter {
        private ClientLevel level;
        private Piece piece;

        void set(ClientLevel level, Piece piece) {
            this.level = level;
            this.piece = piece;
        }

        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            // Sky light is full and block light is none everywhere.
            return layer == LightLayer.SKY ? 15 : 0;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int amount) {
            // Full sky light less the given darkening, never below 0.
            return Math.max(0, 15 - amount);
        }

        @Override
        public float getShade(Direction direction, boolean shade) {
            // Shade, the light engine and height limits come from the live level, so set must have
            // been given a level before any bake.
            return level.getShade(direction, shade);
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return level.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            // Grass and foliage tints come from the cut.
            if (resolver == BiomeColors.GRASS_COLOR_RESOLVER) return piece.cut.grass();
            if (resolver == BiomeColors.FOLIAGE_COLOR_RESOLVER) return piece.cut.foliage();
            // Water and anything else take the viewing side's.
            return level.getBlockTint(pos, resolver);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            // The piece has no block entities.
            return null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            BlockState state = piece.at(pos.getX(), pos.getY(), pos.getZ());
            // Leaves read as stone, so faces next to them are culled.
            return state.is(BlockTags.LEAVES) ? Blocks.STONE.defaultBlockState() : state;
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // Fluids follow the state this level reports.
            return getBlockState(pos).getFluidState();
        }

        @Override
        public int getHeight() {
            return level.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return level.getMinBuildHeight();
        }
    }

    /**
     * Moves baked vertices into place: quarter turns about the vertical, an optional
     * flip upside down, and the offset from the camera. Face shading is redone for
     * the direction a face ends up pointing.
     */
    private static final class Posed implements VertexConsumer {
        private VertexConsumer to;
        /**
         * Pivot: the piece's centre in baked coordinates.
         */
        private float mx;
        private float my;
        private float mz;
        /**
         * Translation: the mirage's centre, jerk included, relative to the camera.
         */
        private float tx;
        private float ty;
        private float tz;
        /**
         * Exact cosine and sine of a quarter turn, each -1, 0 or 1.
         */
        private int cos;
        private int sin;
        private boolean flipped;
        /**
         * Face shade of the level for each direction, indexed by Direction ordinal.
         */
        private final float[] shade = new float[6];

        /**
         * The last normal seen. NaN never compares equal, so the first vertex after set always
         * recomputes factor.
         */
        private float lastX = Float.NaN;
        private float lastY;
        private float lastZ;
        private float factor = 1F;

        Posed set(VertexConsumer to, ClientLevel level, Shown c, Vec3 cam) {
            this.to = to;
            this.mx = 8F;
            this.my = c.piece.cut.height() / 2F;
            this.mz = 8F;

            this.tx = (float) (c.x + c.jx - cam.x);
            this.ty = (float) (c.y + c.jy - cam.y);
            this.tz = (float) (c.z + c.jz - cam.z);

            // The stored yaw plus the jerk's turn, wrapped. For 3 + 2 = 5, q is 1, so cos is 0,
            // sin is 1, and (lx, lz) becomes (-lz, lx).
            int q = (c.yaw + c.jyaw) & 3;
            this.cos = q == 0 ? 1 : q == 2 ? -1 : 0;
            this.sin = q == 1 ? 1 : q == 3 ? -1 : 0;
            this.flipped = c.flipped;

            for (Direction d : Direction.values()) {
                shade[d.ordinal()] = level.getShade(d, true);
            }
            this.lastX = Float.NaN;
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // Order: shift to the centre, flip (mirror y and z, a half turn about x), turn about
            // the vertical, then move relative to the camera.
            float lx = x - mx;
            float ly = flipped ? my - y : y - my;
            float lz = flipped ? mz - z : z - mz;
            // Normals get the same flip and turn, so lighting and culling follow the moved face.
            float fy = flipped ? -ny : ny;
            float fz = flipped ? -nz : nz;
            float rx = nx * cos - fz * sin;
            float rz = nx * sin + fz * cos;

            // The factor is recomputed only when the normal changes, since the vertices of one
            // face share it.
            if (nx != lastX || ny != lastY || nz != lastZ) {
                lastX = nx;
                lastY = ny;
                lastZ = nz;
                // Diagonal normals keep what they were baked with.
                factor = Math.max(Math.abs(nx), Math.max(Math.abs(ny), Math.abs(nz))) < 0.9 ? 1F
                        : shade[Direction.getNearest(rx, fy, rz).ordinal()]
                            / shade[Direction.getNearest(nx, ny, nz).ordinal()];
            }

            // With factor 1 the colour passes through unscaled.
            to.addVertex(lx * cos - lz * sin + tx, ly + ty, lx * sin + lz * cos + tz,
                factor == 1F ? color : scale(color, factor), u, v, overlay, light, rx, fy, rz);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            float lx = x - mx;
            float ly = flipped ? my - y : y - my;
            float lz = flipped ? mz - z : z - mz;
            to.addVertex(lx * cos - lz * sin + tx, ly + ty, lx * sin + lz * cos + tz);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Colour and texture coordinates pass through unchanged.
            to.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            to.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            // Normals set separately get the same flip and turn, but no shade change.
            float fy = flipped ? -ny : ny;
            float fz = flipped ? -nz : nz;
            to.setNormal(nx * cos - fz * sin, fy, nx * sin + fz * cos);
            return this;
        }

        /**
         * Scales red, green and blue and keeps alpha. Channels are capped at 255, so 200 scaled by
         * 1.5 gives 255.
         */
        private static int scale(int argb, float factor) {
            int r = Math.min(255, Math.round((argb >> 16 & 0xff) * factor));
            int g = Math.min(255, Math.round((argb >> 8 & 0xff) * factor));
            int b = Math.min(255, Math.round((argb & 0xff) * factor));

            return (argb & 0xff000000) | r << 16 | g << 8 | b;
        }
    }
}
