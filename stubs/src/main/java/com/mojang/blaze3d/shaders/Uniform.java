// Stand-in for Mojang's Uniform: a named shader input that keeps the values set on it and counts its uploads.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private final float[] values;
    private boolean dirty;
    private int uploads;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = new float[count];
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

    public void set(float[] from) {
        System.arraycopy(from, 0, values, 0, Math.min(from.length, values.length));
        dirty = true;
    }

    public void set(int x) {
        set((float) x);
    }

    public void set(Matrix4f m) {
        m.get(values);
        dirty = true;
    }

    public void upload() {
        if (dirty) {
            dirty = false;
            uploads++;
        }
    }
}
