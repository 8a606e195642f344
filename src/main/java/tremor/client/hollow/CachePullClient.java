package tremor.client.hollow;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import tremor.block.TremorBlocks;
import tremor.client.render.DeformationRenderer;
import tremor.core.shape.HollowField;
import tremor.hollow.Seam;
import tremor.hollow.level.Complications;
import tremor.network.TremorCachePullPayload;

/**
 * The client side of pulling a rubble cache: draws each stage's seam and the knot over the faces of nearby caches,
 * follows how far the player's look strays from the knot while a stage is cut, jolts the view on each heartbeat, and
 * drives the autopilot when the pull asks for it.
 */
public final class CachePullClient {
    /** Sprites the overlay texels are taken from. */
    private static final ResourceLocation BONE =
            ResourceLocation.withDefaultNamespace("block/bone_block_side");
    private static final ResourceLocation GRAVEL =
            ResourceLocation.withDefaultNamespace("block/suspicious_gravel_0");
    private static final ResourceLocation HEART =
            ResourceLocation.fromNamespaceAndPath("tremor", "block/heart_node");

    /** Where in the heart sprite the knot's texture is sampled. */
    private static final float CORE_U = 0.46875F;
    private static final float CORE_V = 0.53125F;

    /** Tone of a seam cell that has not been cut yet. */
    private static final float SLIT = 0.42F;
    /** Tone of a cut cell. */
    private static final float OPEN = 0.10F;
    /** Tone of the texel beside a cut cell. */
    private static final float RIM = 0.24F;

    /** The farthest a cache is drawn from the camera. */
    private static final double FAR = 7.0;
    /** Half-width of the cube scanned for caches, and how many ticks apart the scans are. */
    private static final int SCAN = 6;
    private static final int SCAN_EVERY = 10;

    private static TremorCachePullPayload pull;
    private static int lostStage = -1;
    /** The share lostStage had been cut to when it came loose - carrying on from exactly that, not from zero. */
    private static double lostShare;
    /** The drift streak so far: how many ticks, back to back, the look stood off the knot. */
    private static int off;
    /** Row offset the strained stitches are drawn at: -1 when the look is below the knot, otherwise +1. */
    private static int lean = 1;
    /** The heartbeat the view was last jolted on. */
    private static long lastKick;
    /** Every cache near enough to draw, refreshed on a slow scan; the one pulling right now is drawn over the top. */
    private static final List<BlockPos> near = new ArrayList<>();

    /** Pulls started this session; odd ones start out slipped. */
    private static int pulls;
    /** Whether this pull has slipped; the autopilot only adds its late upward drift on a pull that has not. */
    private static boolean slipped;

    private CachePullClient() {
    }

    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        // Returning true suppresses the vanilla hit particles on rubble caches while careful()
        // holds.
        event.registerBlock(new IClientBlockExtensions() {
            @Override
            public boolean addHitEffects(BlockState state, Level level, HitResult target, ParticleEngine manager) {
                return Complications.careful();
            }
        }, TremorBlocks.RUBBLE_CACHE.get());
    }

    public static void accept(TremorCachePullPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (payload.active()) {
            // The first pull of the session makes pulls 1, so it starts slipped; the second does
            // not.
            if (pull == null || !pull.pos().equals(payload.pos())) {
                // A new pull, or one at another cache.
                lostStage = -1;
                off = 0;
                pulls++;
                slipped = pulls % 2 == 1;
            } else if (payload.stage() > pull.stage()) {
                // Moving on to a later stage clears any lost stage, so no closing animation plays.
                lostStage = -1; // the stage was finished
            } else if (payload.stage() <= pull.stage() && payload.stageStart() != pull.stageStart()) {
                // Same cache, but a stage restarted: remember how far the lost stage had been cut, so it can be shown
                // closing again.
                lostStage = pull.stage();
                // A stage is 34 ticks long. Example: a restart 17 ticks in gives lostShare 0.5.
                // With no level the share is 0.
                lostShare = level == null
                        ? 0 : Mth.clamp((level.getGameTime() - pull.stageStart()) / 34.0, 0, 1);
                // A restart marks the pull slipped for the rest of this cache, which turns off the
                // autopilot's upward drift.
                slipped = true;
                off = 0;
            }
        }
        // An inactive payload ends the pull; any other replaces the stored one.
        pull = payload.active() ? payload : null;
    }

    /**
     * With no recorded beats, the beat falls on the last multiple of 20 at or before now. Example:
     * now 47 gives 40.
     */
    private static long lastBeat(long now) {
        List<Long> beats = HollowPulse.beats();
        return beats.isEmpty() ? now - Math.floorMod(now, 20) : beats.get(beats.size() - 1);
    }

    /**
     * How much of a stage's stitching is drawn: only the current stage's, and except for stage 0 or while a lost stage
     * is still closing, eased in over the ten ticks before the stage starts.
     */
    private static double sewn(TremorCachePullPayload p, int stage, double now) {
        if (stage != p.stage()) {
            return 0;
        }
        if (stage == 0 || (lostStage >= 0 && now < p.stageStart())) {
            return 1;
        }
        // Example: 5 ticks before the stage starts gives 0.5. More than 10 ticks before gives 0,
        // and from the start on it is 1.
        return Mth.clamp(1 - (p.stageStart() - now) / 10.0, 0, 1);
    }

    /** How far a stage's seam is cut at {@code now}. Before a restarted stage begins, the lost stage's cut closes and
     *  the current stage's grows back in over sixteen ticks; otherwise earlier stages are fully cut, later ones not at
     *  all, and the current one by its share of the stage's length. */
    private static double cut(TremorCachePullPayload p, int stage, double now) {
        if (lostStage >= 0 && now < p.stageStart()) {
            // fade runs from 0 at 16 ticks before the start to 1 at the start. Example: 8 ticks
            // before shows the lost stage at half its lostShare.
            double fade = Mth.clamp(1 - (p.stageStart() - now) / 16.0, 0, 1);
            // When the restarted stage is the lost one, this branch wins, so that stage closes
            // from lostShare and does not grow back in.
            if (stage == lostStage) {
                return lostShare * (1 - fade);
            }
            if (stage == p.stage()) {
                return 1 - fade;
            }
        }
        return stage < p.stage() ? 1
                : stage > p.stage() ? 0
                : Mth.clamp((now - p.stageStart()) / 34.0, 0, 1);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing runs while paused, not even the scan.
        if (player == null || mc.level == null || mc.isPaused()) {
            return;
        }
        long now = mc.level.getGameTime();
        // Scans key off game time, so they happen every ten game ticks.
        if (now % SCAN_EVERY == 0) {
            scan(mc.level, player.blockPosition());
        }
        TremorCachePullPayload p = pull;
        if (p == null) {
            off = 0;
            return;
        }
        if (p.autopilot()) {
            // Autopilot: aim at the knot and keep breaking the cache while attack is held.
            steer(player, now);
            // Destruction is only restarted when none is in progress, and only while attack is
            // held.
            if (mc.gameMode != null && !mc.gameMode.isDestroying() && mc.options.keyAttack.isDown()) {
                mc.gameMode.startDestroyBlock(p.pos(), Direction.from3DDataValue(p.face()));
            }
        }
        final float KICK = 2.2F;
        long beat = lastBeat(now);
        // beat > lastKick gives one jolt per beat. now - beat <= 1 skips a beat more than a tick
        // old, such as one already past when the pull arrives.
        if (beat > lastKick && now - beat <= 1) {
            lastKick = beat;
            // Jolt the view once on each fresh heartbeat.
            player.setYRot(player.getYRot() + (player.getRandom().nextFloat() * 2 - 1) * KICK);
            // Pitch is kept within -90..90 degrees; yaw needs no limit.
            player.setXRot(Mth.clamp(player.getXRot() + (player.getRandom().nextFloat() * 2 - 1) * KICK, -90, 90));
        }
        // Progress through the current stage; outside it there is nothing to follow.
        double share = (now - p.stageStart()) / 34.0;
        if (share < 0 || share >= 1) {
            off = 0;
            return;
        }
        Vec3 e = player.getEyePosition();
        Vec3 l = player.getLookAngle();
        double[] eye = {e.x, e.y, e.z};
        double[] look = {l.x, l.y, l.z};
        int x = p.pos().getX();
        int y = p.pos().getY();
        int z = p.pos().getZ();
        double gap = Seam.offKnot(x, y, z, p.face(), p.seed(), p.stage(), share, eye, look);
        // Close enough to the knot: the streak ends.
        if (gap <= Seam.TOLERANCE_DEGREES) {
            off = 0;
            return;
        }
        off++;
        // Strain the stitches toward the side of the knot the look has slipped to.
        double[] aim = Seam.aim(x, y, z, p.face(), eye, look);
        double[] rs = Seam.head(Seam.rows(p.seed(), p.stage()), p.stage(), share);
        // lean is -1 when aim[1] is below rs[1] or either value is NaN. It is +1 when aim is null.
        lean = aim != null && !(aim[1] >= rs[1]) ? -1 : 1;
        // Odd streak lengths only. Pitch goes 0.73, 0.99, 1.25 at off = 1, 3, 5, with no upper
        // limit.
        if (off % 2 == 1) {
            // Every other tick off the knot, a creak that rises with the streak.
            mc.level.playLocalSound(x + 0.5, y + 0.5, z + 0.5, SoundEvents.CROSSBOW_LOADING_MIDDLE.value(),
                    SoundSource.BLOCKS, 0.7F, 0.6F + 0.13F * off, false);
        }
    }

    private static void scan(ClientLevel level, BlockPos at) {
        // Clearing comes first, so the list empties on the next scan once careful() turns false.
        near.clear();
        if (!Complications.careful()) {
            return;
        }
        // 13 x 13 x 13 = 2197 block checks per scan. betweenClosed hands out one mutable position,
        // hence the immutable() copy.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-SCAN, -SCAN, -SCAN), at.offset(SCAN, SCAN, SCAN))) {
            if (level.getBlockState(pos).is(TremorBlocks.RUBBLE_CACHE.get())) {
                near.add(pos.immutable());
            }
        }
    }

    /**
     * The autopilot's hand: eases the view toward where the knot will be one tick from now.
     */
    private static void steer(LocalPlayer player, long now) {
        TremorCachePullPayload p = pull;
        // share uses raw time, but the head follows cut(), which clamps and honours a closing lost
        // stage.
        double share = (now + 1 - p.stageStart()) / 34.0;
        double[] r = Seam.head(Seam.rows(p.seed(), p.stage()), p.stage(), cut(p, p.stage(), now + 1));
        double[] at = Seam.point(p.pos().getX(), p.pos().getY(), p.pos().getZ(), p.face(), r[0], r[1], 0);
        Vec3 eye = player.getEyePosition();
        double dx = at[0] - eye.x;
        double dy = at[1] - eye.y;
        double dz = at[2] - eye.z;
        // Yaw 0 faces +Z, and a negative pitch looks up.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // On a pull that has not slipped, aim drifts upward late in stage two.
        if (!slipped && p.stage() == 2 && share > 0.35) {
            // The drift is 0 at share 0.35 and grows 45 degrees per unit of share. It reaches the
            // 14-degree cap near share 0.66.
            pitch -= (float) Math.min(14, (share - 0.35) * 45);
        }
        // wrapDegrees turns the short way round. Each tick closes 60% of the gap, so 6.4% remains
        // after three ticks.
        float turn = Mth.wrapDegrees(yaw - player.getYRot());
        player.setYRot(player.getYRot() + turn * 0.6F);
        player.setXRot(player.getXRot() + (pitch - player.getXRot()) * 0.6F);
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        TremorCachePullPayload p = pull;
        ClientLevel level = mc.level;
        // The overlay is drawn once per frame, at this stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || level == null || (p == null && near.isEmpty())) {
            return;
        }
        // Caches found by the scan, plus the one being pulled in case it isn't among them.
        List<BlockPos> caches = new ArrayList<>(near);
        if (p != null && !caches.contains(p.pos())) {
            caches.add(p.pos());
        }
        // The partial tick makes cuts, fades and the knot glow move smoothly between ticks.
        double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite bone = atlas.getSprite(BONE);
        TextureAtlasSprite gravel = atlas.getSprite(GRAVEL);
        TextureAtlasSprite heart = atlas.getSprite(HEART);

        // With no pull going on, the face of a cache being looked at shows its first knot.
        BlockPos looked = null;
        int lookedFace = -1;
        if (p == null && mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            looked = hit.getBlockPos();
            lookedFace = hit.getDirection().get3DDataValue();
        }

        Vec3 cam = event.getCamera().getPosition();
        // The model-view stack is reset so the event's matrix given to Face is the only transform.
        // It is popped and reapplied after the batch ends.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.identity();
        RenderSystem.applyModelViewMatrix();

        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        // The solid batch is flushed at the end, before the view matrix is restored.
        VertexConsumer out = buffers.getBuffer(RenderType.solid());
        HollowField field = HollowGround.lastFrame();

        Face f = new Face(out, event.getModelViewMatrix(), cam, bone, gravel, heart);

        for (BlockPos pos : caches) {
            // Comparing squared distances avoids a square root; the limit is 49.
            double far = cam.distanceToSqr(Vec3.atCenterOf(pos));
            // near can be up to ten ticks old, so the block is checked again.
            if (far > FAR * FAR || !level.getBlockState(pos).is(TremorBlocks.RUBBLE_CACHE.get())) {
                continue;
            }
            double h = field == null ? 0 : field.at(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            // The ground's lift is applied to the top face, and to the sides too when nothing solid sits on top.
            boolean up = !level.getBlockState(pos.above()).isSolidRender(level, pos.above());
            for (Direction d : Direction.values()) {
                BlockPos side = pos.relative(d);
                // Faces covered by a solid-rendering neighbour are never visible, so they are
                // skipped.
                if (level.getBlockState(side).isSolidRender(level, side)) {
                    continue;
                }
                // The distance term stays 1 because drawn caches are at most 7 away, so the base
                // offset is always 0.008. Ground lift under 0.05 is ignored.
                float lift = 0.008F * Math.max(1, (float) Math.sqrt(far) / 16.0F)
                        + ((h >= 0.05) && (d == Direction.UP || up) ? (float) h : 0.0F);
                f.at(pos, d, LevelRenderer.getLightColor(level, side), level.getShade(d, true), lift);

                // The seed depends on position and face, so each face keeps a stable pattern from
                // frame to frame.
                long seed = Seam.seed(pos.asLong(), f.face);
                boolean pulled = p != null && p.pos().equals(pos) && p.face() == f.face;
                // Every stage's seam is drawn; an untouched face shows only the first stage's stitching.
                for (int s = 0; s < Seam.STAGES; s++) {
                    double cut = pulled ? cut(p, s, now) : 0;
                    double sewn = pulled ? sewn(p, s, now) : (s == 0 ? 1 : 0);
                    // Stitches lean only on the stage being cut, and only while the look is off
                    // the knot.
                    f.seam(seed, s, cut, sewn, pulled && s == p.stage() && off > 0 ? lean : 0);
                }
                if (pulled) {
                    f.knot(Seam.head(Seam.rows(seed, p.stage()), p.stage(), cut(p, p.stage(), now)), now, off > 0);
                } else if (p == null && pos.equals(looked) && f.face == lookedFace) {
                    // The looked-at knot appears only when no pull is going on.
                    f.knot(Seam.head(Seam.rows(seed, 0), 0, 0), now, false);
                }
            }
        }

        buffers.endBatch(RenderType.solid());
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Draws the overlay texels of one cache face, each standing off the face by {@code lift}.
     */
    private static final class Face {
        final VertexConsumer out;
        final Matrix4f m;
        final Vec3 cam;
        final TextureAtlasSprite bone;
        final TextureAtlasSprite gravel;
        final TextureAtlasSprite heart;
        BlockPos pos;
        int face;
        int light;
        float shade;
        float lift;

        Face(VertexConsumer out, Matrix4f m, Vec3 cam, TextureAtlasSprite bone, TextureAtlasSprite gravel,
                TextureAtlasSprite heart) {
            this.out = out;
            this.m = m;
            this.cam = cam;
            this.bone = bone;
            this.gravel = gravel;
            this.heart = heart;
        }

        void at(BlockPos pos, Direction d, int light, float shade, float lift) {
            this.pos = pos;
            this.face = d.get3DDataValue();
            this.light = light;
            this.shade = shade;
            this.lift = lift;
        }

        /** One stage's seam across twelve columns: cut cells with a rim texel beside them, bone stitches where it is
         *  sewn but not yet cut, plain uncut cells elsewhere. */
        void seam(long seed, int stage, double cut, double sewn, int lean) {
            int[] rows = Seam.rows(seed, stage);
            int[] stitches = Seam.stitches(seed, stage);
            boolean backwards = Seam.backwards(stage);
            // Example: cut 0.5 makes cells 0..5 cut, since i < 6.
            double at = cut * 12.0;
            double end = sewn * 12.0;
            for (int i = 0; i < 12; i++) {
                // Forward columns run 2..13 and backwards ones 13..2, the same twelve columns
                // either way.
                int u = backwards ? 13 - i : i + 2;
                int v = rows[i];
                if (i < at) {
                    texel(u, v, gravel, OPEN, light);
                    // The rim texel goes above or below, picked by a bit of the seed.
                    texel(u, ((seed >>> (i + 4 * stage)) & 1L) == 0L ? v + 1 : v - 1, gravel, RIM, light);
                } else if (stitches[i] != 0 && !(i >= end)) {
                    // A three-texel stitch; its top leans along the seam by the stitch kind. The stitches just ahead
                    // of the cut are shifted a row when strained.
                    int sag = (lean != 0 && i - at < 3.5) ? lean : 0;
                    int sv = v + sag;
                    // Kind 1 stands straight. Kind 2 leans back along the seam direction, and any
                    // other kind leans forward.
                    int apex = stitches[i] == 1 ? u : u + (stitches[i] == 2 ? -1 : 1) * (backwards ? -1 : 1);
                    texel(u, sv - 1, bone, 1.0F, light);
                    texel(u, sv, bone, 1.0F, light);
                    texel(apex, sv + 1, bone, 1.0F, light);
                } else {
                    texel(u, v, gravel, SLIT, light);
                }
            }
        }

        /** The knot at the seam's head: fully lit, fading from white to dark pink after each heartbeat (and larger
         *  just after it), or blinking while {@code drifting}. Drawn a little further off the face than the seam. */
        void knot(double[] head, double now, boolean drifting) {
            double since = now - lastBeat((long) Math.floor(now));
            // While drifting, the glow alternates every two ticks between 1.0 and 0.1. Otherwise
            // it fades over eight ticks. Example: 2 ticks after a beat gives 0.75.
            double glow = drifting ? ((((long) now) / 2L) % 2L == 0L ? 1.0 : 0.1) : Mth.clamp(1.0 - since / 8.0, 0.0, 1.0);
            int r = Math.round(Mth.lerp((float) glow, 0x8C, 0xFF));
            int g = Math.round(Mth.lerp((float) glow, 0x3E, 0xFF));
            int b = Math.round(Mth.lerp((float) glow, 0x61, 0xFF));
            int colour = 0xFF000000 | (r << 16) | (g << 8) | b;
            // The column is capped at 15 so the knot stays on the face.
            int c = (int) Math.min(15, Math.floor(head[0]));
            int row = (int) Math.floor(head[1]);
            boolean big = !drifting && since < 4.0;
            // The small 2x2 knot starts at c - 1 or c, depending on which half of the column the
            // head is in.
            int u0 = big ? c - 1 : (head[0] - c < 0.5 ? c - 1 : c);
            int v0 = big ? row - 1 : row;
            // lift is restored afterwards, so later seams on this face keep their own offset.
            float keep = lift;
            lift += 0.002F;
            for (int du = 0; du < (big ? 3 : 2); du++) {
                for (int dv = 0; dv < (big ? 3 : 2); dv++) {
                    quad(u0 + du, v0 + dv, heart.getU(CORE_U), heart.getV(CORE_V), colour, 0xF000F0);
                }
            }
            lift = keep;
        }

        void texel(int u, int v, TextureAtlasSprite sprite, float tone, int light) {
            // Example: shade 1 with SLIT gives grey 107.
            int grey = Math.min(255, Math.round(255.0F * shade * tone));
            // v counts up from the bottom of the face while atlas V runs down, hence the flip.
            quad(u, v, sprite.getU((u + 0.5F) / 16.0F), sprite.getV(1.0F - (v + 0.5F) / 16.0F),
                    0xFF000000 | (grey << 16) | (grey << 8) | grey, light);
        }

        void quad(int u, int v, float tu, float tv, int colour, int light) {
            // Rim or stitch texels that fall off the 16x16 face, such as row -1 or 16, are
            // dropped.
            if (u < 0 || u >= 16 || v < 0 || v >= 16) {
                return;
            }
            Direction d = Direction.from3DDataValue(face);
            // On faces 1, 2 and 5 the corners run the other way round, so they are reversed to keep the quad
            // facing outward.
            boolean turned = face == 1 || face == 2 || face == 5;
            for (int j = 0; j < 4; j++) {
                int k = turned ? 3 - j : j;
                double[] c = Seam.point(pos.getX(), pos.getY(), pos.getZ(), face,
                        (k == 1 || k == 2) ? u + 1 : u, (k >= 2) ? v + 1 : v, lift);
                // Positions are camera-relative because the view stack was reset to identity.
                out.addVertex(m, (float) (c[0] - cam.x), (float) (c[1] - cam.y), (float) (c[2] - cam.z))
                        .setColor(colour)
                        .setUv(tu, tv)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(d.getStepX(), d.getStepY(), d.getStepZ());
            }
        }
    }
}
