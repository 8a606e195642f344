/*
 * Draws the hollow part entities as patches laid over rock faces, after block entities in each
 * frame. Once per game tick the frame handler rescans parts in a 96-block cube around the camera
 * and drops cached builds whose ids no longer resolve to a part. It then runs an unlit pass and a
 * glowing pass, calling draw() for each part. draw() takes the part's cached Built shapes from
 * built(), updates tile poses in the unlit pass only, and hands each tile to emit(). emit() merges
 * the tile's 16×16 cell grid into rectangles of one look and writes quads. Distance cuts, the
 * shade table, sprites and scratch arrays are static state shared by these calls, and forget()
 * clears the caches when the level goes away.
 */
package tremor.client.hollow.parts;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

import tremor.Tremor;
import tremor.client.hollow.HollowFog;
import tremor.client.render.DeformationRenderer;
import tremor.client.render.ShaderPack;
import tremor.core.shape.SwallowBlots;
import tremor.core.shape.WallSmear;
import tremor.hollow.HollowEntities;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.PartRules;
import tremor.hollow.parts.SurfacePath;

/**
 * Draws the hollow parts: patches of skin laid over the rock faces near the camera, re-emitted each frame.
 */
public final class PartsRenderer {

    /**
     * No instances; all state is static and lives across frames.
     */
    private PartsRenderer() {}

    /**
     * Lowest block light used in the unlit pass: emit raises the sampled block light to at least
     * this value.
     */
    static final int LIGHT_FLOOR = 8;
    /**
     * Passed as the last argument to Looks.drum for kind 2 bodies, which sit one block above their
     * face block.
     */
    static final double DRUM_TOP = 0.02;

    /**
     * Base lift along the face normal, with 0.0015 added per unit of draw order; it grows linearly
     * past LIFT_DISTANCE blocks.
     */
    private static final float LIFT = 0.004f;
    private static final float LIFT_DISTANCE = 16f;
    /**
     * Multiplies the fog distances for the glowing pass and the lit distance cut.
     */
    private static final float LIGHT_REACH = 1.3f;
    private static final double FAR = 48;
    private static final double MARGIN = 2;

    /**
     * Distance cuts, recomputed each frame from the fog; twins() briefly lifts both to 48 and then
     * puts them back.
     */
    private static double seenFar = FAR;
    private static double litFar = FAR;

    /**
     * Fewest ticks between two smear updates, unless the kept smear state reports itself pending.
     */
    private static final int SMEAR_TICKS = 5;
    /**
     * Passed to WallSmear.Kept when a wall's smear state is first made.
     */
    private static final int SMEAR_FACES = 16;

    /**
     * The entity renderer draws nothing, so all drawing of parts happens in this class.
     */
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HollowEntities.PART.get(), NoopRenderer::new);
    }

    /** Drops everything kept for the old level. */
    public static void forget() {
        SEEN.clear();
        BUILT.clear();
        // With no scanned level the next frame always rescans.
        scannedLevel = null;
    }

    /** Parts near the camera, rescanned once a tick. */
    static final List<HollowPart> SEEN = new ArrayList<>();
    /** Built shapes per part id, kept while what they were built from does not change. */
    static final Map<Integer, Built> BUILT = new HashMap<>();

    /**
     * Cache entry for one part id. Everything in it is derived from the part's geometry tag and
     * two families, and built() resets all of it when any of those changes.
     */
    static final class Built {
        CompoundTag geom;
        int family;
        int cordFamily;
        List<Tile> body = List.of();
        List<Tile> cord = List.of();
        /** Smear state of the wall, updated every few ticks. */
        WallSmear.Kept kept;
        /** Smear tiles by the face they were built for. */
        Map<WallSmear.Face, Tile> smear = new IdentityHashMap<>();
        /**
         * Half of Long.MIN_VALUE, so that tick - smearAt cannot overflow and the first smear()
         * call always updates.
         */
        long smearAt = Long.MIN_VALUE / 2;
        /**
         * Length of the cord's surface path. It drives the kind 5 signal and countdown, and the
         * distance cut when a chain exists.
         */
        double length;
        /** Furthest reach of the body and the lumps. */
        double reach;
        /** Lumps grown over a wall or throat. */
        float[][] lumps;
        /**
         * Tentacle shape from EventLooks.tentacle. When it is non-null, draw() uses length + 1 as
         * the part's size in its distance cut.
         */
        float[][] chain;
        /**
         * Tiles laid between a kind 5 part's two end blocks. The list stays empty when the ends
         * are too far apart.
         */
        List<Tile> skin = List.of();
        /** How far the part spreads, used for the distance cut. */
        double span;
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Only the after-block-entities stage draws, and only while a level is loaded.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        long tick = level.getGameTime();
        /* The scan happens once a tick rather than every frame. */
        if (tick != scanned || level != scannedLevel) {
            scanned = tick;
            scannedLevel = level;
            SEEN.clear();
            // A cube 96 blocks wide reaches 48 blocks each way from the camera, the same distance
            // as the per-part cut and FAR.
            SEEN.addAll(level.getEntitiesOfClass(HollowPart.class,
                    AABB.ofSize(cam, 96.0, 96.0, 96.0)));
            // Cached builds survive only while their id still resolves to a part entity in this
            // level.
            BUILT.keySet().removeIf(id -> !(level.getEntity(id) instanceof HollowPart));
        }
        // Nothing is seen, so no render state is touched this frame.
        if (SEEN.isEmpty()) return;
        long began = System.nanoTime();
        // Fractional game time in ticks; every pose and signal below animates from this value.
        double now = tick + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        // Sprites are indexed like Poses.TEXTURES and come from the block atlas under the tremor
        // namespace with a "block/" prefix.
        for (int i = 0; i < Poses.TEXTURES.length; i++) {
            sprites[i] = atlas.getSprite(
                    ResourceLocation.fromNamespaceAndPath("tremor", "block/" + Poses.TEXTURES[i]));
        }
        // Directional shade indexed by ordinal; emit multiplies rock-coloured looks by it.
        for (Direction d : Direction.values()) shade[d.ordinal()] = level.getShade(d, true);
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        /* With no shader pack, nothing much past the fog is drawn. */
        boolean pack = ShaderPack.active();
        // With no shader pack and a fog end of 20, seenFar is 22 and litFar is 20 × 1.3 + 2 = 28,
        // both capped at 48.
        seenFar = pack ? FAR : Math.min(FAR, fogEnd + MARGIN);
        litFar = pack ? FAR : Math.min(FAR, fogEnd * LIGHT_REACH + MARGIN);
        // emit writes camera-relative positions, so the event's model-view matrix is loaded here;
        // it is popped and reapplied once all drawing is done.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        /* Pull the patches towards the camera in depth so they do not fight with the rock; undone below. */
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(0f, -4f);
        // Counts quads for this frame, from emit and from EventLooks.
        quads = 0;
        /* Two passes: the unlit looks, then the glowing ones with the fog pushed further back. */
        for (int pass = 0; pass < 2; pass++) {
            // The unlit batch has already ended at this point, so raising the fog affects only the
            // glowing pass; the caller's fog values are restored after all drawing.
            if (pass == 1) {
                RenderSystem.setShaderFogStart(fogStart * LIGHT_REACH);
                RenderSystem.setShaderFogEnd(fogEnd * LIGHT_REACH);
            }
            // Each pass ends its own solid batch. Geometry is then flushed under the fog set for
            // that pass, before the fog changes for the next one.
            VertexConsumer out = buffers.getBuffer(RenderType.solid());
            EventLooks.begin(out, pass == 1, shade);
            for (HollowPart part : SEEN) {
                // Skips removed parts and any part more than 48 blocks away (squared, 2304). The
                // negated comparison also skips a NaN distance.
                if (part.isRemoved() || !(part.distanceToSqr(cam) < 48 * 48)) continue;
                draw(out, level, part, now, cam, pass == 1);
            }
            // EventLooks keeps its own quad count, which is folded in here and reset.
            quads += EventLooks.quads;
            EventLooks.quads = 0;
            buffers.endBatch(RenderType.solid());
        }
        // After both passes: linked far ends under wider fog, the crosshair outline, then plate
        // things. The fog and polygon offset are restored after all three.
        twins(buffers, level, cam, fogStart, fogEnd);
        outline(buffers, cam);
        PlateThings.draw(SEEN, level, now, cam);
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        RenderSystem.polygonOffset(0f, 0f);
        RenderSystem.disablePolygonOffset();
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
        // Frame cost is accumulated for the log line below.
        long spent = System.nanoTime() - began;
        logNanos += spent;
        logMost = Math.max(logMost, spent);
        logQuads += quads;
        if (++logFrames == 300) {
            // logNanos / 3.0e8 is nanoseconds divided by 300 frames and then by a million, so
            // 600,000,000 ns over the window reads as 2.000 ms a frame.
            Tremor.LOGGER.info("Hollow parts: {} ms a frame on average, {} ms at most, {} quads a frame, {} parts",
                    String.format(Locale.ROOT, "%.3f", logNanos / 3.0e8), String.format(Locale.ROOT, "%.3f", logMost / 1.0e6),
                    logQuads / 300, SEEN.size());
            logFrames = logQuads = logMost = logNanos = 0;
        }
    }

    /**
     * Totals over the current 300-frame window, all cleared after each log line.
     */
    private static long logNanos, logMost, logQuads, logFrames;

    /**
     * Starts at the lowest value, so the first frame always scans.
     */
    private static long scanned = Long.MIN_VALUE;
    private static ClientLevel scannedLevel;

    /** Looked up once a frame rather than once a quad. */
    private static final TextureAtlasSprite[] sprites = new TextureAtlasSprite[Poses.TEXTURES.length];

    /**
     * One shade value per direction ordinal. emit indexes it by tile side, and by the side a proud
     * wall faces.
     */
    private static final float[] shade = new float[6];

    /**
     * Quads drawn this frame. Only the 300-frame log reads it.
     */
    private static int quads;

    /** Builds the part's tiles, reusing the last build while its geometry and families are unchanged. */
    private static Built built(ClientLevel level, HollowPart part) {
        // Entries are keyed by entity id and made empty on first use.
        Built built = BUILT.computeIfAbsent(part.getId(), id -> new Built());
        CompoundTag geom = part.geom();
        // The tag is compared by identity. A rebuild happens only when part.geom() returns a
        // different tag object or either family changes.
        if (built.geom == geom && built.family == part.family() && built.cordFamily == part.cordFamily()) return built;
        built.geom = geom;
        built.family = part.family();
        built.cordFamily = part.cordFamily();
        // Every derived field is reset, so nothing from the old geometry survives into the new
        // build.
        built.body = List.of();
        built.cord = List.of();
        built.kept = null;
        built.smear = new IdentityHashMap<>();
        built.smearAt = Long.MIN_VALUE / 2;
        built.lumps = null;
        built.skin = List.of();
        built.span = 0;
        built.chain = null;
        long seed = geom.getLong("seed");
        int kind = part.kind(), family = part.family(), cordFamily = part.cordFamily();
        boolean self = geom.getBoolean("self");
        // Branch with no cord path: kinds 1 and 4, or geometry without a face or with an empty
        // cord. In this branch only a kind 3 slit or kind 1 lumps get built, and other kinds keep
        // an empty body.
        if (kind == 1 || kind == 4 || !geom.contains("face")
                || geom.getLongArray("cord").length == 0) {
            if (kind == 3) {
                built.body = List.of(slit(geom.getLong("face"), seed));
            } else if (kind == 1 && geom.contains("cells")) {
                // Veiled walls pass 0.6 and 0.5 to EventLooks.wall where plain walls pass 1.0 and
                // 1.0.
                built.lumps = geom.getBoolean("throat")
                        ? EventLooks.throat(geom.getIntArray("cells"), geom.getInt("way"), seed)
                        : EventLooks.wall(geom.getIntArray("cells"), geom.getInt("way"), seed, true,
                                geom.getBoolean("veil") ? 0.6 : 1.0, geom.getBoolean("veil") ? 0.5 : 1.0);
                /* How far out any lump is, so it can be told whether the part is close enough to see. */
                boolean alongX = SurfacePath.DX[geom.getInt("way")] != 0;
                // lump[0] is measured against Z when the way steps in X, and against X otherwise;
                // lump[1] is measured against Y. A lump at (5, 64) with part Z 2 and Y 60 gives
                // hypot(3, 4) = 5.
                for (float[] lump : built.lumps) {
                    built.span = Math.max(built.span, Math.hypot(lump[0] - (alongX ? part.getZ() : part.getX()),
                            lump[1] - part.getY()));
                }
            }
            // Reach is the body's reach or the largest lump[4], whichever is greater.
            built.reach = Looks.reach(built.body);
            if (built.lumps != null) for (float[] lump : built.lumps) built.reach = Math.max(built.reach, lump[4]);
            return built;
        }
        long face = geom.getLong("face");
        double cu = geom.getDouble("cu"), cv = geom.getDouble("cv");
        long[] faces = geom.getLongArray("cord");
        // The path runs from the point at (cu, cv) on the start face, across the cord faces, to
        // the stored end point.
        double[] ex = SurfacePath.point(face, cu, cv);
        double[] line = SurfacePath.line(faces, ex,
                new double[]{geom.getDouble("ex"), geom.getDouble("ey"), geom.getDouble("ez")}, seed);
        // Self parts get no cord tiles, but their length and chain are still computed from the
        // path.
        if (!self) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // The solidity test reuses one mutable position for every query. Swell defaults to 0.7
            // when the tag has none.
            built.cord = Looks.cord((x, y, z) -> level.getBlockState(at.set(x, y, z)).isSolidRender(level, at),
                    faces, line, cordFamily, seed, geom.contains("swell") ? geom.getDouble("swell") : 0.7);
        }
        built.length = SurfacePath.length(line);
        // A tentacle and a target chain differ only in the two width arguments.
        if (geom.getBoolean("tentacle")) built.chain = EventLooks.tentacle(faces, line, geom, seed, 0.14, 0.42);
        else if (geom.contains("target")) built.chain = EventLooks.tentacle(faces, line, geom, seed, 0.1, 0.22);
        // A kind 0 self part becomes a pit; any other kind 0 part becomes a bud, with size
        // defaulting to 1.0.
        if (kind == 0) {
            built.body = List.of(self
                    ? Looks.pit(face, cu, cv, seed, 4.4, 1.0, 0)
                    : Looks.bud(face, cu, cv, family, seed, geom.contains("size") ? geom.getDouble("size") : 1.0));
        } else if (kind == 3) {
            built.body = List.of(slit(face, seed));
        } else if (kind == 2) {
            built.body = List.of(Looks.drum(SurfacePath.x(face), SurfacePath.y(face) + 1, SurfacePath.z(face), DRUM_TOP));
        } else if (kind == 5 && geom.contains("a")) {
            BlockPos a = BlockPos.of(geom.getLong("a")), b = BlockPos.of(geom.getLong("b"));
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Skin is built only when the ends are at most 5 blocks apart (Manhattan) and within
            // one block in height. a = (0,64,0) and b = (3,64,2) qualify, and span = hypot(3, 2) ≈
            // 3.61 is set either way.
            if (a.distManhattan(b) <= 5 && Math.abs(a.getY() - b.getY()) <= 1) {
                built.skin = Looks.skin((x, y, z) -> level.getBlockState(pos.set(x, y, z)).isSolidRender(level, pos),
                        new int[]{a.getX(), a.getY(), a.getZ()}, new int[]{b.getX(), b.getY(), b.getZ()}, seed);
            }
            built.span = Math.hypot(b.getX() - a.getX(), b.getZ() - a.getZ());
        }
        built.reach = Looks.reach(built.body);
        if (built.lumps != null) for (float[] lump : built.lumps) built.reach = Math.max(built.reach, lump[4]);
        return built;
    }

    /**
     * Projects a unit step at the mouth's angle into the face's uv plane and uses the angle it
     * makes there. The pit is centred at (8, 8) on the face.
     */
    private static Tile slit(long face, long seed) {
        /* A pit turned to follow the mouth's direction as it lies on the face. */
        Tile on = Tile.on(face);
        double turn = EventLooks.mouthTurn(seed);
        double[] a = on.uv(0, 0, 0), b = on.uv(Math.cos(turn), 0, Math.sin(turn));
        return Looks.pit(face, 8, 8, seed, 5.6, 0.5, Math.atan2(b[1] - a[1], b[0] - a[0]));
    }

    /** Draws one part for the unlit or the lit pass. */
    private static void draw(VertexConsumer out, ClientLevel level, HollowPart part, double now, Vec3 cam, boolean lit) {
        // Skin-family builds take rock textures for their rock-coloured looks.
        Built built = built(level, part);
        boolean skin = built.family == 2;
        int kind = part.kind();
        /* Close enough to matter: the distance less the size of the thing. */
        if (Math.sqrt(part.distanceToSqr(cam))
                - (kind == 1 ? built.span : built.chain != null ? built.length + 1 : 3) - 1.5
                <= (lit ? litFar : seenFar)) {
            EventLooks.draw(level, part, built, now, cam);
        }
        // Skin tiles are posed only in the unlit pass and only within litFar. They are emitted
        // regardless, and emit makes its own distance cut. The countdown share is -1 when there is
        // no countdown.
        if (!lit && !built.skin.isEmpty()) {
            double left = part.secondsLeft(now), all = part.geom().getDouble("seconds");
            for (Tile tile : built.skin) {
                if (far(tile, cam) <= litFar) {
                    Poses.skin(tile, now, part.brokenTwin(), left < 0 || all <= 0 ? -1 : 1 - left / all, built.span,
                            part.gone() ? part.sinceGone(now) : -1, tile.nowHigh, tile.nowLook);
                }
                emit(out, level, tile, cam, false, -1, false);
            }
        }
        if (lit && !built.skin.isEmpty()) for (Tile tile : built.skin) {
            emit(out, level, tile, cam, true, -1, false);
        }
        boolean self = part.geom().getBoolean("self");
        // Slits never use the gone time; other parts use -1 until they are gone.
        double gone = part.gone() && kind != 3 ? part.sinceGone(now) : -1;
        double signal = signal(part, now);
        double left = kind == 5 ? part.secondsLeft(now) : -1;
        double all = part.geom().getDouble("seconds");
        double share = left < 0 || all <= 0 ? -1 : 1 - left / all;
        // A counting kind 5 cord sweeps its signal over the part not yet counted down, once per 18
        // ticks, or per 9 after two thirds of the countdown. With length 10, share 0.5 and turn
        // 0.5, brokenTwin 1 gives 5 + 0.5 × 5 = 7.5, and other values give 10 - 5 - 2.5 + 0.9 =
        // 3.4.
        if (kind == 5 && !part.gone()) {
            double front = Math.max(0, share) * built.length;
            double turn = (now % (share > 0.66 ? 9 : 18)) / (share > 0.66 ? 9 : 18);
            signal = share < 0 ? Poses.beat(now, built.length, part.getId())
                    : part.brokenTwin() == 1 ? front + turn * (built.length - front)
                    : built.length - front - turn * (built.length - front) + 0.9;
        }
        // Cord tiles use draw order 0, between skin (-1) and body (1).
        for (Tile tile : built.cord) {
            /* Poses are only updated in the unlit pass, and only for cord tiles in reach unless the cord counts down. */
            if (!lit && (kind == 5 || far(tile, cam) <= litFar)) {
                Poses.cord(tile, built.cordFamily, now, gone, signal, tile.nowHigh, tile.nowLook);
                if (share >= 0) Poses.count(tile, part.brokenTwin(), share, built.length, tile.nowLook);
            }
            emit(out, level, tile, cam, lit, 0, built.cordFamily == 2);
        }
        // Only non-veiled kind 1 walls smear, and only in the unlit pass, at order -0.5 and cut at
        // seenFar.
        if (!lit && part.kind() == 1 && !part.geom().getBoolean("veil")) {
            smear(level, built, part.geom(), (long) now);
            for (Tile tile : built.smear.values()) {
                if (far(tile, cam) <= seenFar) {
                    Poses.smear(tile, built.family, tile.nowHigh, tile.nowLook);
                    emit(out, level, tile, cam, false, -0.5f, skin);
                }
            }
        }
        // The glowing pass reuses the poses set in the unlit pass. The unlit pass leaves
        // out-of-reach tiles unposed, and emit cuts them by distance anyway.
        for (Tile tile : built.body) {
            if (lit) ;
            else if (far(tile, cam) > litFar) continue;
            else if (kind == 0 && self) {
                // A gone self pit passes its gone time less 24, so 30 ticks after going it passes
                // 6; -1 means not gone.
                Poses.pit(tile, now, gone < 0 ? -1 : (gone - 10) - 14, false, tile.nowHigh, tile.nowLook);
            } else if (kind == 0) {
                Poses.bud(tile, built.family, built.reach, now, part.getId(),
                        part.hits(), part.sinceHit(now), gone, tile.nowHigh, tile.nowLook);
            } else if (kind == 3) {
                Poses.pit(tile, now, -1, part.since(), tile.nowHigh, tile.nowLook);
            } else if (kind == 2) {
                Poses.drum(tile, part.since() && !part.gone() ? part.sinceHit(now) : -1, tile.nowHigh, tile.nowLook);
            }
        }
        // Body tiles have the highest draw order, so they lift furthest off the face.
        for (Tile tile : built.body) {
            emit(out, level, tile, cam, lit, 1, skin);
        }
    }

    /** Draws the far end of linked parts with the fog pushed out to the widest hollow fog. */
    private static void twins(MultiBufferSource.BufferSource buffers, ClientLevel level, Vec3 cam, float fogStart, float fogEnd) {
        // The ratio of the widest hollow fog to the current fog end; a fog end of 0 gives 1, and
        // nothing is drawn.
        float reach = fogEnd > 0 ? (float) (HollowFog.widest() / fogEnd) : 1;
        if (reach <= 1) return;
        VertexConsumer out = null;
        for (HollowPart part : SEEN) {
            if (part.kind() != 5 || part.isRemoved() || part.gone() || !part.geom().contains("b")) continue;
            // The buffer and the wider fog are set up only once a qualifying part appears. The
            // caller restores the fog afterwards.
            if (out == null) {
                RenderSystem.setShaderFogStart(fogStart * reach);
                RenderSystem.setShaderFogEnd(fogEnd * reach);
                out = buffers.getBuffer(RenderType.solid());
                EventLooks.begin(out, true, shade);
            }
            // The heart is the end at "b", or at "a" when brokenTwin is 2.
            BlockPos heart = BlockPos.of(part.geom().getLong(part.brokenTwin() == 2 ? "a" : "b"));
            EventLooks.heart(level, heart, cam);
            Built built = BUILT.get(part.getId());
            // A part seen this tick whose cache entry has not been made yet still gets its heart
            // drawn, but no cord tiles.
            if (built == null) continue;
            /* Only the cord tiles on the heart block, drawn with the distance cut lifted. */
            double seen = seenFar, glow = litFar;
            litFar = seenFar = 48;
            // Tile positions are truncated to ints before the comparison with the heart block.
            for (Tile tile : built.cord) if ((int) tile.x == heart.getX() && (int) tile.y == heart.getY()
                    && (int) tile.z == heart.getZ()) {
                emit(out, level, tile, cam, false, 0, built.cordFamily == 2);
                emit(out, level, tile, cam, true, 0, built.cordFamily == 2);
            }
            seenFar = seen;
            litFar = glow;
        }
        if (out != null) {
            quads += EventLooks.quads;
            EventLooks.quads = 0;
            buffers.endBatch(RenderType.solid());
        }
    }

    /** What travels along the cord now, or -1 when nothing should. */
    static double signal(HollowPart part, double now) {
        // Parts without since() carry no signal. Kind 3 repeats every 24 ticks, and kind 5 is
        // worked out in draw().
        if (!part.since()) return -1;
        double since = part.sinceHit(now);
        return switch (part.kind()) {
            case 2 -> PartRules.signal(since);
            case 3 -> PartRules.signal(since % 24.0);
            case 5 -> -1;
            default -> -1;
        };
    }

    private static void smear(ClientLevel level, Built built, CompoundTag g, long tick) {
        // With smearAt 100, tick 103 is skipped and tick 105 updates. A pending kept state updates
        // on every call.
        if (tick - built.smearAt < SMEAR_TICKS && (built.kept == null || !built.kept.pending())) return;
        if (!g.contains("cells")) return;
        built.smearAt = tick;
        if (built.kept == null) {
            // The axis argument is 0 when the way steps in X and 2 otherwise.
            built.kept = new WallSmear.Kept(g.getIntArray("cells"), SurfacePath.DX[g.getInt("way")] != 0 ? 0 : 2,
                    4, g.getLong("seed"), SMEAR_FACES);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // When the kept state reports changed faces, the map is rebuilt keyed by face identity.
        // Faces that persist keep their tile and pose, and dropped faces lose theirs.
        if (built.kept.update((x, y, z) -> level.getBlockState(pos.set(x, y, z)).isSolidRender(level, pos))) {
            /* Tiles already built for a face are reused. */
            Map<WallSmear.Face, Tile> now = new IdentityHashMap<>();
            for (WallSmear.Face face : built.kept.faces()) {
                Tile tile = built.smear.get(face);
                now.put(face, tile != null ? tile : Looks.smear(face));
            }
            built.smear = now;
        }
    }

    /** Outlines the part under the crosshair. */
    private static void outline(MultiBufferSource.BufferSource buffers, Vec3 cam) {
        // Only a pickable part under the crosshair is outlined.
        if (!(Minecraft.getInstance().crosshairPickEntity instanceof HollowPart part) || !part.isPickable()) return;
        AABB box = part.getBoundingBox().move(-cam.x, -cam.y, -cam.z);
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        double[] x = {box.minX, box.maxX}, y = {box.minY, box.maxY}, z = {box.minZ, box.maxZ};
        /* The four edges along each axis. */
        for (int axis = 0; axis < 3; axis++) {
            for (int k = 0; k < 4; k++) {
                // k picks min or max for the two other axes through i and j, so three axes × four
                // edges make all twelve edges of the box.
                int i = k & 1, j = k >> 1;
                float ax = (float) (axis == 0 ? x[0] : x[i]);
                float ay = (float) (axis == 1 ? y[0] : axis == 0 ? y[i] : y[j]);
                float az = (float) (axis == 2 ? z[0] : z[j]);
                float bx = (float) (axis == 0 ? x[1] : x[i]);
                float by = (float) (axis == 1 ? y[1] : axis == 0 ? y[i] : y[j]);
                float bz = (float) (axis == 2 ? z[1] : z[j]);
                // Black at alpha 102 of 255; each vertex's normal carries the edge direction.
                lines.addVertex(ax, ay, az).setColor(0, 0, 0, 102)
                        .setNormal(axis == 0 ? 1f : 0f, axis == 1 ? 1f : 0f, axis == 2 ? 1f : 0f);
                lines.addVertex(bx, by, bz).setColor(0, 0, 0, 102)
                        .setNormal(axis == 0 ? 1f : 0f, axis == 1 ? 1f : 0f, axis == 2 ? 1f : 0f);
            }
        }
        buffers.endBatch(RenderType.lines());
    }

    /**
     * Scratch grids for emit: one 16-bit row mask per row, four ints per rectangle, and one done
     * flag per cell. Any recursive seam emit finishes before the caller touches them.
     */
    private static final int[] ROWS = new int[16];
    private static final int[] RECTS = new int[16 * 16 * 4];
    private static final boolean[] DONE = new boolean[16 * 16];

    /** Distance from the camera to the centre of the tile's face. */
    private static double far(Tile tile, Vec3 cam) {
        // ORIGIN plus half of both axes gives the centre of the face.
        int[] o = SwallowBlots.ORIGIN[tile.side], a = SwallowBlots.AXIS_U[tile.side], b = SwallowBlots.AXIS_V[tile.side];
        return Math.sqrt(sq(tile.x + o[0] + 0.5 * (a[0] + b[0]) - cam.x)
                + sq(tile.y + o[1] + 0.5 * (a[1] + b[1]) - cam.y) + sq(tile.z + o[2] + 0.5 * (a[2] + b[2]) - cam.z));
    }

    /**
     * Draws without a seam shift; the shift-taking overload decides on its own whether to add
     * seams.
     */
    private static void emit(VertexConsumer out, ClientLevel level, Tile tile, Vec3 cam, boolean lit, float order,
                             boolean skin) {
        emit(out, level, tile, cam, lit, order, skin, null);
    }

    private static void emit(VertexConsumer out, ClientLevel level, Tile tile, Vec3 cam, boolean lit, float order,
                             boolean skin, DeformationRenderer.Copy shift) {
        int side = tile.side;
        int[] o = SwallowBlots.ORIGIN[side], a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
        int nx = SurfacePath.DX[side], ny = SurfacePath.DY[side], nz = SurfacePath.DZ[side];
        // Face origin relative to the camera, which matches the model-view matrix loaded for the
        // frame.
        double ox = tile.x + o[0] - cam.x, oy = tile.y + o[1] - cam.y, oz = tile.z + o[2] - cam.z;
        double far = far(tile, cam);
        if (far > (lit ? litFar : seenFar)) return;
        /* Skip faces turned away from the camera. */
        if (nx * (ox + 0.5 * (a[0] + b[0])) + ny * (oy + 0.5 * (a[1] + b[1])) + nz * (oz + 0.5 * (a[2] + b[2])) > 0.5) return;
        /* Nothing of it belongs to this pass. */
        if (!any(tile.nowLook, lit)) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        float grown = 1;
        float[] proud = null;
        TextureAtlasSprite rock = null;
        // Free tiles have no host block. Their rock texture comes from the nearest solid block
        // around the rounded position, and they follow no deformation.
        if (tile.free) {
            pos.set(Math.floor(tile.x + 0.5), Math.floor(tile.y + 0.5), Math.floor(tile.z + 0.5));
            rock = skin ? Minecraft.getInstance().getBlockRenderer().getBlockModelShaper()
                    .getParticleIcon(rockNear(level, pos)) : null;
        } else {
            int bx = (int) tile.x, by = (int) tile.y, bz = (int) tile.z;
        // Attached tiles need a solid host block.
        BlockState host = level.getBlockState(pos.set(bx, by, bz));
        if (!host.isSolidRender(level, pos)) return;
        /* The face is only drawn where it bounds air. */
        if (level.getBlockState(pos.set(bx + nx, by + ny, bz + nz)).isSolidRender(level, pos)) return;
            rock = skin ? Minecraft.getInstance().getBlockRenderer().getBlockModelShaper().getParticleIcon(host) : null;
            // A fresh deformation copy also draws the tile once per seam, passing that seam as the
            // shift. Those calls do not recurse further, because their shift is non-null.
            DeformationRenderer.Copy copy = shift != null ? shift : DeformationRenderer.copy(bx, by, bz);
            if (copy != null && shift == null) {
                for (DeformationRenderer.Copy seam : DeformationRenderer.seams(bx, by, bz)) {
                    emit(out, level, tile, cam, lit, order, skin, seam);
                }
            }
        if (copy != null) {
            /* Follow the deformed block. */
            ox += copy.dx(); oy += copy.dy(); oz += copy.dz();
            // grow of 0.1 scales the tile by 1.2 about the block centre. Proud walls are drawn for
            // the primary copy only, never for seams.
            grown = 1 + 2 * copy.grow();
            proud = shift != null ? null : DeformationRenderer.proud(bx, by, bz, side, copy);
        }
        }
        // For attached tiles pos was last set to the air block in front of the face, so light is
        // sampled there.
        int packed = LevelRenderer.getLightColor(level, pos);
        /* The lit pass is full bright; otherwise block light has a floor. */
        int light = lit ? LightTexture.FULL_BRIGHT
                : LightTexture.pack(Math.max(LightTexture.block(packed), LIGHT_FLOOR), LightTexture.sky(packed));
        /* Lifted off the face more the further away it is. */
        float lift = (LIFT + 0.0015f * order) * Math.max(1, (float) far / LIFT_DISTANCE);
        int[] looks = tile.nowLook;
        // Cell c sits at u = c & 15 and v = c >> 4. Cells with no look, or with a look belonging
        // to the other pass, count as done.
        for (int c = 0; c < 256; c++) DONE[c] = looks[c] < 0 || Poses.GLOWS[looks[c]] != lit;
        for (int c = 0; c < 256; c++) {
            if (DONE[c]) continue;
            int look = looks[c];
            /* Gather every cell of this look and merge them into rectangles. */
            Arrays.fill(ROWS, 0);
            // Earlier cells are already done, so the gathering starts at c. Each matching cell
            // sets bit u in row v.
            for (int k = c; k < 256; k++) {
                if (!DONE[k] && looks[k] == look) {
                    ROWS[k >> 4] |= 1 << (k & 15);
                    DONE[k] = true;
                }
            }
            // Fills RECTS with u0, v0, u1, v1 for each rectangle and returns how many there are.
            int count = SwallowBlots.rects(ROWS, 0, RECTS);
            float h = lift;
            // Looks with a negative sprite index use the host rock texture and are shaded by face
            // direction; textured looks keep their tone.
            TextureAtlasSprite sprite = Poses.SPRITE[look] < 0 ? rock : sprites[Poses.SPRITE[look]];
            int colour = tone(Poses.SPRITE[look] < 0 ? Poses.TONE[look] * shade[side] : Poses.TONE[look]);
            for (int r = 0; r < count; r++) {
                int u0 = RECTS[4 * r], v0 = RECTS[4 * r + 1], u1 = RECTS[4 * r + 2], v1 = RECTS[4 * r + 3];
                for (int j = 0; j < 4; j++) {
                    // Corners go (u0,v0), (u1,v0), (u1,v1), (u0,v1). The texture is sampled at the
                    // same fractions, so each rectangle shows its own part of the sprite.
                    float u = (j == 1 || j == 2 ? u1 : u0) / 16f, v = (j >= 2 ? v1 : v0) / 16f;
                    vertex(out, ox, oy, oz, a, b, nx, ny, nz,
                            u, v, h, grown, colour, sprite.getU(u), sprite.getV(v), light, nx, ny, nz);
                }
                quads++;
            }
        }
        /* Side walls along the edges where the deformed block stands proud. */
        for (int c = 0; proud != null && c < 256; c++) {
            int look = looks[c];
            if (look < 0 || Poses.GLOWS[look] != lit) continue;
            int u = c & 15, v = c >> 4;
            for (int e = 0; e < 4; e++) {
                int eu = e == 0 ? -1 : e == 1 ? 1 : 0;
                int ev = e == 2 ? -1 : e == 3 ? 1 : 0;
                if (!(eu < 0 ? u == 0 : eu > 0 ? u == 15 : ev < 0 ? v == 0 : v == 15)) continue;
                if (proud[e] < 0.002f) continue;
                int sx = a[0] * eu + b[0] * ev, sy = a[1] * eu + b[1] * ev, sz = a[2] * eu + b[2] * ev;
                int facing = SurfacePath.side(sx, sy, sz);
                TextureAtlasSprite sprite = Poses.SPRITE[look] < 0 ? rock : sprites[Poses.SPRITE[look]];
                // Rock looks take 0.85 of the facing shade; textured looks take 0.5 plus 0.35 of
                // it.
                int colour = tone(Poses.TONE[look]
                        * (Poses.SPRITE[look] < 0 ? 0.85f * shade[facing] : 0.5f + 0.35f * shade[facing]));
                // The whole wall samples the cell's centre texel.
                float tu = sprite.getU((u + 0.5f) / 16), tv = sprite.getV((v + 0.5f) / 16);
                // For e = 1, u = 15, v = 3 the wall lies at p = 1 and spans q from 3/16 to 4/16.
                float p0 = eu != 0 ? (eu > 0 ? u + 1 : u) / 16f : u / 16f, p1 = eu != 0 ? p0 : (u + 1) / 16f;
                float q0 = ev != 0 ? (ev > 0 ? v + 1 : v) / 16f : v / 16f, q1 = ev != 0 ? q0 : (v + 1) / 16f;
                /* Keeps the winding facing outwards. */
                boolean flip = e == 0 || e == 3;
                float au = flip ? p1 : p0, av = flip ? q1 : q0, cu = flip ? p0 : p1, cv = flip ? q0 : q1;
                vertex(out, ox, oy, oz, a, b, nx, ny, nz, au, av, -proud[e], grown, colour, tu, tv, light, sx, sy, sz);
                vertex(out, ox, oy, oz, a, b, nx, ny, nz, cu, cv, -proud[e], grown, colour, tu, tv, light, sx, sy, sz);
                vertex(out, ox, oy, oz, a, b, nx, ny, nz, cu, cv, lift, grown, colour, tu, tv, light, sx, sy, sz);
                vertex(out, ox, oy, oz, a, b, nx, ny, nz, au, av, lift, grown, colour, tu, tv, light, sx, sy, sz);
                quads++;
            }
        }
    }

    /**
     * True when any cell has a look that glows in this pass.
     */
    private static boolean any(int[] looks, boolean lit) {
        for (int look : looks) if (look >= 0 && Poses.GLOWS[look] == lit) return true;
        return false;
    }

    private static void vertex(VertexConsumer out, double ox, double oy, double oz, int[] a, int[] b, int nx, int ny, int nz,
                               float u, float v, float h, float grown, int colour, float tu, float tv, int light,
                               int fx, int fy, int fz) {
        // Face-local position: u along one axis, v along the other, h along the normal.
        double x = a[0] * u + b[0] * v + nx * h;
        double y = a[1] * u + b[1] * v + ny * h;
        double z = a[2] * u + b[2] * v + nz * h;
        /* Scaled about the centre of the block. */
        if (grown != 1) {
            // The block centre lies half a block behind the face, at 0.5(a + b) - 0.5n. With grown
            // 1.2, a point 0.5 from the centre moves to 0.6.
            x = (x - 0.5 * (a[0] + b[0]) + 0.5 * nx) * grown + 0.5 * (a[0] + b[0]) - 0.5 * nx;
            y = (y - 0.5 * (a[1] + b[1]) + 0.5 * ny) * grown + 0.5 * (a[1] + b[1]) - 0.5 * ny;
            z = (z - 0.5 * (a[2] + b[2]) + 0.5 * nz) * grown + 0.5 * (a[2] + b[2]) - 0.5 * nz;
        }
        // The normal is passed separately, so side walls can face along their own direction.
        out.addVertex((float) (ox + x), (float) (oy + y), (float) (oz + z),
                colour, tu, tv, OverlayTexture.NO_OVERLAY, light, fx, fy, fz);
    }

    /** The nearest solid block without a block entity, up to three blocks out; stone if there is none. */
    static BlockState rockNear(ClientLevel level, BlockPos at) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only straight lines are searched, in six directions at distances 1 to 3, nearest first,
        // in Direction order. Diagonal blocks are never tried.
        for (int reach = 1; reach <= 3; reach++) {
            for (Direction d : Direction.values()) {
                BlockState state = level.getBlockState(pos.setWithOffset(at,
                        d.getStepX() * reach, d.getStepY() * reach, d.getStepZ() * reach));
                if (state.isSolidRender(level, pos) && !state.hasBlockEntity()) return state;
            }
        }
        return Blocks.STONE.defaultBlockState();
    }

    private static int tone(float tone) {
        // Clamped to 0–255; 0.5 gives 128, which is opaque grey 0xFF808080.
        int g = Math.max(0, Math.min(255, Math.round(255 * tone)));
        return 0xFF000000 | (g << 16) | (g << 8) | g;
    }

    private static double sq(double v) {
        return v * v;
    }
}
