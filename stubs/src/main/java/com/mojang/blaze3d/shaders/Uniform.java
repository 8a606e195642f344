// Stand-in for Mojang's Uniform: a named shader input that keeps the values set on it and counts its uploads.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Uniform {
    private final String name;
    private final float[] values;
    private boolean dirty;
    private int uploads;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = new float[count];
    }

    public String getName() {
        return name;
    }

    public void set(float x) {
        values[0] = x;
        dirty = true;
    }

    public void set(float x, float y) {
        values[0] = x;
        values[1] = y;
        dirty = true;
    }

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        dirty = true;
    }

    public void set(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
        dirty = true;
    }

    public void set(float[] from) {
        System.arraycopy(from, 0, values, 0, Math.min(from.length, values.length));
        dirty = true;
    }

    public void set(int x) {
        set((float) x);
    }

    public void set(Vector3f v) {
        set(v.x(), v.y(), v.z());
    }

    public void set(Matrix4f m) {
        m.get(values);
        dirty = true;
    }

    /** The values as set, column by column for a matrix. */
    public float[] getValues() {
        return values.clone();
    }

    public void upload() {
        if (dirty) {
            dirty = false;
            uploads++;
        }
    }

    public int uploads() {
        return uploads;
    }
}
