// Stand-in for Minecraft's ConstantFloat: a float provider that always gives the same value.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public final class ConstantFloat implements FloatProvider {
    public static final ConstantFloat ZERO = new ConstantFloat(0F);

    private final float value;

    private ConstantFloat(float value) {
        this.value = value;
    }

    public static ConstantFloat of(float value) {
        return value == 0F ? ZERO : new ConstantFloat(value);
    }

    @Override
    public float sample(RandomSource random) {
        return value;
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
