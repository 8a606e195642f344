// Stand-in for Minecraft's Explosion: a blast's centre, radius and the blocks it will break.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    /**
     * Stays empty unless callers add; Minecraft's explode() fills it with blocks to break.
     */
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() {
        return center;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }
}
