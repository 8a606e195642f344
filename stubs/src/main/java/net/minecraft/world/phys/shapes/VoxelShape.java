// Stand-in for Minecraft's VoxelShape: a union of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Keeps a shape as a list of boxes; min and max fold over them, so an empty shape gives
 * infinities, and bounds throws on it.
 */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) {
            m = Math.min(m, axis.choose(b.minX, b.minY, b.minZ));
        }
        return m;
    }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        }
        return m;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB out = boxes.get(0);
        for (AABB b : boxes) {
            out = out.minmax(b);
        }
        return out;
    }
}
