// Stand-in for Mojang's VertexSorting: orders primitives far to near by their centres.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);

    /** The primitive indices, farthest first. */
    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(v -> v.distanceSquared(x, y, z));
    }

    static VertexSorting byDistance(DistanceFunction distance) {
        return centroids -> {
            float[] far = new float[centroids.length];
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < centroids.length; i++) {
                far[i] = distance.apply(centroids[i]);
                order[i] = i;
            }
            Arrays.sort(order, Comparator.comparingDouble((Integer i) -> far[i]).reversed());
            return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
        };
    }

    interface DistanceFunction {
        float apply(Vector3f centroid);
    }
}
