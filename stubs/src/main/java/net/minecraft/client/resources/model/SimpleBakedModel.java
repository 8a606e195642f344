// Stand-in for Minecraft's SimpleBakedModel: fixed quads per face, or a box model baked from a block's shape with one sprite.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Carries no ambient occlusion, GUI 3D, block light or item transform settings, unlike Minecraft's
 * SimpleBakedModel, which holds and reports them.
 */
public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculledFaces;
    private final Map<Direction, List<BakedQuad>> culledFaces;
    private final TextureAtlasSprite particleIcon;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces,
            TextureAtlasSprite particleIcon) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
        this.particleIcon = particleIcon;
    }

    /**
     * Six faces per box (coordinates 0 to 1), textured by position like a block model without explicit UVs. A face on
     * the block's edge is culled against that side; the others never are.
     */
    public static SimpleBakedModel boxes(List<AABB> boxes, TextureAtlasSprite sprite) {
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            culled.put(d, new ArrayList<>());
        }
        List<BakedQuad> unculled = new ArrayList<>();
        for (AABB box : boxes) {
            for (Direction d : Direction.values()) {
                BakedQuad quad = face(box, d, sprite);
                boolean edge = switch (d) {
                    case DOWN -> box.minY <= 0;
                    case UP -> box.maxY >= 1;
                    case NORTH -> box.minZ <= 0;
                    case SOUTH -> box.maxZ >= 1;
                    case WEST -> box.minX <= 0;
                    case EAST -> box.maxX >= 1;
                };
                (edge ? culled.get(d) : unculled).add(quad);
            }
        }
        return new SimpleBakedModel(unculled, culled, sprite);
    }

    private static BakedQuad face(AABB b, Direction d, TextureAtlasSprite sprite) {
        float x0 = (float) b.minX, y0 = (float) b.minY, z0 = (float) b.minZ;
        float x1 = (float) b.maxX, y1 = (float) b.maxY, z1 = (float) b.maxZ;
        // The corners go round the face anticlockwise seen from outside.
        float[][] corners = switch (d) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        int normal = (d.getStepX() * 127 & 255) | (d.getStepY() * 127 & 255) << 8 | (d.getStepZ() * 127 & 255) << 16;
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            float[] c = corners[i];
            // Top and bottom take x and z; the sides take their horizontal axis and height from the top.
            float u = d.getAxis() == Direction.Axis.X ? c[2] : c[0];
            float v = d.getAxis() == Direction.Axis.Y ? c[2] : 1 - c[1];
            int o = i * 8;
            data[o] = Float.floatToRawIntBits(c[0]);
            data[o + 1] = Float.floatToRawIntBits(c[1]);
            data[o + 2] = Float.floatToRawIntBits(c[2]);
            data[o + 3] = -1;
            data[o + 4] = Float.floatToRawIntBits(sprite.getU(u));
            data[o + 5] = Float.floatToRawIntBits(sprite.getV(v));
            data[o + 6] = 0;
            data[o + 7] = normal;
        }
        return new BakedQuad(data, -1, d, sprite, true);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return particleIcon;
    }
}
