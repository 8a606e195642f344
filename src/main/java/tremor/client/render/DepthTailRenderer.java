package tremor.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import tremor.client.Subject;
import tremor.client.depth.DepthClient;
import tremor.core.depth.DepthBody;
import tremor.core.depth.DepthChase;
import tremor.core.depth.DepthRoute;
import tremor.core.depth.DepthTail;
import tremor.network.TremorDepthPayload;

/** Draws the tail of blocks: each site is rendered as a baked block model of
 *  a weighted material, turned by the site's rotation, lit from the world,
 *  faded toward the reach, and reported to DepthRenderer with whether the
 *  viewer can currently see it. */
final class DepthTailRenderer {
    // Materials a tail block can show as, paired index by index with WEIGHTS.
    private static final Block[] EATEN = {
            Blocks.STONE, Blocks.DEEPSLATE, Blocks.COBBLED_DEEPSLATE, Blocks.COBBLESTONE,
            Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.GRAVEL, Blocks.ANDESITE,
            Blocks.GRANITE, Blocks.DIORITE, Blocks.TUFF, Blocks.MUD, Blocks.CLAY,
            Blocks.MOSSY_COBBLESTONE, Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE,
            Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_REDSTONE_ORE,
            Blocks.DEEPSLATE_DIAMOND_ORE,
            Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG, Blocks.DARK_OAK_LOG,
            Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.BRICKS, Blocks.BOOKSHELF,
            Blocks.BARREL, Blocks.CRAFTING_TABLE, Blocks.HAY_BLOCK};
    /**
     * Must have one entry per EATEN material, since bake reads WEIGHTS[i] for each. Weights are
     * relative: with every mesh kept they total 42.7, so stone is picked about 7 times in 42.7.
     */
    private static final double[] WEIGHTS = {7, 6, 2, 2, 4, 1, 2, 1, 1, 1, 2, 1, 0.5, 1, 1,
            1, 0.5, 0.7, 0.3, 0.4, 0.15, 1.5, 1.5, 0.5, 0.5, 1.2, 0.8, 0.3, 0.2,
            0.3, 0.15, 0.2};
    private static final double DARK_BELOW = 5.0;
    private static final double POP_SEEN = 24; // seen radius and cone
    /**
     * Cosine of the seen cone's 52 degree half-angle, compared against the offset's projection on
     * look.
     */
    private static final double POP_COS = Math.cos(Math.toRadians(52));

    private static List<VertexList> meshes;
    private static double[] sums; // cumulative bake weights

    /**
     * Meshes are rebuilt whenever the level or DepthClient.bakes() changes.
     */
    private static ClientLevel bakedFor;
    private static int bakedAt;

    // Scratch, reused every frame.
    private static final Turned turned = new Turned();
    /**
     * Filled by DepthTail.at: the centre in 0 to 2, then three rotation rows in 3 to 11.
     */
    private static final double[] block = new double[12];
    private static final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    private DepthTailRenderer() {}

    static void draw(MultiBufferSource.BufferSource buffers, double t, Vec3 cam, Vector3f look,
            DepthChase.Pose drawn) {
        TremorDepthPayload s = DepthClient.state();
        if ((s.tail() & 0x10000) != 0) return; // tail hidden

        ClientLevel level = Minecraft.getInstance().level;
        bake(level);

        int asked = TremorDepthPayload.tailRate(s.tail());
        // A rate of zero or less falls back to 8.
        double rate = asked > 0 ? asked : 8.0;
        double vis = s.visibility();
        DoubleFunction<DepthChase.Pose> scene = DepthClient::scene;
        // Sites born after the chase set off follow the chase's pose along
        // its route; earlier ones follow the scene.
        DepthRoute route = DepthClient.route();
        // Ticks to seconds: a chase 200 ticks after start sets off at 10.0. With no route or
        // chase, no finite birth time reaches infinity, so every site follows the scene.
        double setOff = route != null && s.chase() >= 0L ? (s.chase() - s.start()) / 20.0 : Double.POSITIVE_INFINITY;
        DoubleFunction<DepthChase.Pose> chase = at -> DepthChase.pose(route, at - setOff);

        VertexConsumer solid = buffers.getBuffer(RenderType.solid());
        Player player = Subject.of(Minecraft.getInstance());
        Vec3 me = player == null ? null : player.getBoundingBox().getCenter();
        double far = DepthRenderer.reach, from = DepthRenderer.fadeFrom;

        for (long n = DepthTail.first(t, rate); n <= DepthTail.last(t, rate); n++) {
            if (!DepthTail.at(n, rate, t, DepthTail.born(n, rate) >= setOff ? chase : scene,
                    vis + 10.0, block)) continue; // no block at this site now
            // aside may move the site, so it runs before anything reads its position.
            if (me != null) DepthTail.aside(block, me.x, me.y, me.z);

            double x = block[0] - cam.x, y = block[1] - cam.y, z = block[2] - cam.z;
            double d2 = x * x + y * y + z * z;
            if (d2 > far * far) continue; // beyond reach

            int light = light(level);
            // Only block light counts, stored times 16, so level 5 (80) and above gives full shade
            // and darkness still gives 0.1.
            float shade = (float) Math.min(1.0, 0.1 + 0.9 * (light & 0xffff) / 80.0);

            // Camera offset in the block's rotated frame, shifted so the
            // model turns about its centre.
            float ox = (float) (x * block[3] + y * block[4] + z * block[5] - 0.5);
            float oy = (float) (x * block[6] + y * block[7] + z * block[8] - 0.5);
            float oz = (float) (x * block[9] + y * block[10] + z * block[11] - 0.5);
            double d = Math.sqrt(d2); // needed onward regardless, for the fade
            double ahead = x * look.x() + y * look.y() + z * look.z();
            // Scale stays 1 up to fadeFrom, then eases to 0 at reach; the 1e-6 floor avoids
            // dividing by zero when the two are equal.
            turned.set(solid, new double[] {block[3], block[4], block[5]},
                    new double[] {block[6], block[7], block[8]}, new double[] {block[9], block[10], block[11]})
                    .shrink(ox + 0.5, oy + 0.5, oz + 0.5, d > from
                            ? DepthRenderer.smooth((far - d) / Math.max(1e-6, far - from)) : 1.0);
            mesh(n).emitLit(turned, ox, oy, oz, 0, light, shade);

            // Seen: close, within visibility, inside the view cone, and
            // clear of the drawn body.
            double[] b = drawn.body(block[0], block[1], block[2]);
            boolean seen = d < POP_SEEN && d < vis - 1.0 && ahead >= d * POP_COS
                    && DepthBody.outside(b[0], b[1], b[2]) > 0.9;
            // floorMod stays in 0 to 2^20 - 1 even for negative n, so ids run from -1 to -1048576
            // and sites 2^20 apart share one.
            DepthRenderer.note(-1 - Math.floorMod(n, 1 << 20), 0, 0, 0, seen);
        }
    }

    /** Block light interpolated trilinearly around the block centre in the
     *  low bits, sky light at the centre packed from bit 20. */
    private static int light(ClientLevel level) {
        // Minus 0.5 aligns the weights to cell centres: a centre at x 10.8 gives bx 10 and tx 0.3,
        // so 70% from cell 10 and 30% from 11.
        double fx = block[0] - 0.5, fy = block[1] - 0.5, fz = block[2] - 0.5;
        int bx = (int) Math.floor(fx), by = (int) Math.floor(fy), bz = (int) Math.floor(fz);
        double tx = fx - bx, ty = fy - by, tz = fz - bz;
        double sum = 0.0;

        for (int c = 0; c < 8; c++) {
            int ax = c & 1, ay = (c >> 1) & 1, az = (c >> 2) & 1;
            pos.set(bx + ax, by + ay, bz + az);
            double w = (ax == 1 ? tx : 1 - tx) * (ay == 1 ? ty : 1 - ty) * (az == 1 ? tz : 1 - tz);
            sum += w * level.getBrightness(LightLayer.BLOCK, pos);
        }

        pos.set((int) Math.floor(block[0]), (int) Math.floor(block[1]), (int) Math.floor(block[2]));
        return (int) Math.round(sum * 16.0) | (level.getBrightness(LightLayer.SKY, pos) << 20);
    }

    /** The baked mesh picked by this site's weighted kind roll. */
    private static VertexList mesh(long n) {
        // The scan takes the first cumulative weight above pick and stops at the last mesh; with
        // sums 7 and 13, a pick of 8 lands on index 1.
        double pick = DepthTail.kind(n) * sums[sums.length - 1];
        int i = 0;
        while (i < sums.length - 1 && sums[i] <= pick) i++;
        return meshes.get(i);
    }

    /** Bakes every material's model once per level and bake generation,
     *  skipping empty meshes and keeping cumulative weights for the rest. */
    private static void bake(ClientLevel level) {
        if (bakedFor == level && meshes != null && bakedAt == DepthClient.bakes()) return;
        bakedFor = level;
        bakedAt = DepthClient.bakes();
        meshes = new ArrayList<>();

        double[] running = new double[EATEN.length];
        double total = 0.0;
        for (int i = 0; i < EATEN.length; i++) {
            VertexList mesh = DeformationRenderer.bakeSolid(level, EATEN[i].defaultBlockState());
            if (mesh.size() == 0) continue;
            total += WEIGHTS[i];
            // Indexed by kept count, so sums stays aligned with meshes and a skipped material's
            // weight drops out.
            running[meshes.size()] = total;
            meshes.add(mesh);
        }

        sums = java.util.Arrays.copyOf(running, meshes.size());
    }
}
