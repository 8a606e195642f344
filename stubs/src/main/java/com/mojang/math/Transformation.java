// Stand-in for Mojang's Transformation: translation, left rotation, scale and right rotation, as a display entity takes.
package com.mojang.math;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class Transformation {
    /** Writes the four parts as the named lists a display entity reads. */
    public static final Codec<Transformation> EXTENDED_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Transformation t) {
            Map<String, T> m = new LinkedHashMap<>();
            m.put("translation", ops.createList(List.of(ops.createFloat(t.translation.x), ops.createFloat(t.translation.y),
                    ops.createFloat(t.translation.z))));
            m.put("left_rotation", quat(ops, t.leftRotation));
            m.put("scale", ops.createList(List.of(ops.createFloat(t.scale.x), ops.createFloat(t.scale.y), ops.createFloat(t.scale.z))));
            m.put("right_rotation", quat(ops, t.rightRotation));
            return DataResult.success(ops.createMap(m));
        }

        private <T> T quat(DynamicOps<T> ops, Quaternionf q) {
            return ops.createList(List.of(ops.createFloat(q.x), ops.createFloat(q.y), ops.createFloat(q.z), ops.createFloat(q.w)));
        }
    };

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
        this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
        this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1, 1, 1);
        this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
    }
}
