// Stand-in for Minecraft's DifficultyInstance: how hard it is here and now.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long dayTime) {
        this.base = base;
        this.effective = base == Difficulty.PEACEFUL ? 0 : 0.75F * base.getId() + Math.min(1, dayTime / 1440000F);
    }
}
