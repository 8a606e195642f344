// Stand-in for Minecraft's Particle: a client-side speck with position, motion, gravity, friction, colour and a life in ticks; it moves through the client level's blocks and records its quad when rendered.
package net.minecraft.client.particle;

import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    private static final AABB INITIAL_AABB = new AABB(0, 0, 0, 0, 0, 0);

    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    private AABB bb = INITIAL_AABB;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    private boolean stoppedByCollision;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1F;
    protected float gCol = 1F;
    protected float bCol = 1F;
    protected float alpha = 1F;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98F;
    protected boolean speedUpWhenYMotionIsBlocked;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    /** A particle thrown with the given speed plus a little random spread. */
    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd + (Math.random() * 2 - 1) * 0.4;
        this.yd = yd + (Math.random() * 2 - 1) * 0.4;
        this.zd = zd + (Math.random() * 2 - 1) * 0.4;
        double speed = (Math.random() + Math.random() + 1) * 0.15;
        double len = Math.sqrt(this.xd * this.xd + this.yd * this.yd + this.zd * this.zd);
        if (len > 0) {
            this.xd = this.xd / len * speed * 0.4;
            this.yd = this.yd / len * speed * 0.4 + 0.1;
            this.zd = this.zd / len * speed * 0.4;
        }
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    /** One tick: ages (and dies at its lifetime), falls by its gravity, moves, slows by its friction. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        if (speedUpWhenYMotionIsBlocked && y == yo) {
            xd *= 1.1;
            zd *= 1.1;
        }
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", Pos (" + x + "," + y + "," + z + "), RGBA (" + rCol + "," + gCol + "," + bCol + ","
                + alpha + "), Age " + age;
    }

    public void remove() {
        removed = true;
    }

    protected void setSize(float width, float height) {
        if (width != bbWidth || height != bbHeight) {
            bbWidth = width;
            bbHeight = height;
            AABB box = getBoundingBox();
            double cx = (box.minX + box.maxX - width) / 2.0;
            double cz = (box.minZ + box.maxZ - width) / 2.0;
            setBoundingBox(new AABB(cx, box.minY, cz, cx + bbWidth, box.minY + bbHeight, cz + bbWidth));
        }
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = bbWidth / 2.0F;
        setBoundingBox(new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w));
    }

    /** Moves by the given amount, stopped by the blocks' collision boxes while it has physics. */
    public void move(double dx, double dy, double dz) {
        if (stoppedByCollision) {
            return;
        }
        double ox = dx, oy = dy, oz = dz;
        if (hasPhysics && (dx != 0 || dy != 0 || dz != 0) && dx * dx + dy * dy + dz * dz < 100 * 100) {
            Vec3 v = Entity.collideBoundingBox(null, new Vec3(dx, dy, dz), getBoundingBox(), level, List.of());
            dx = v.x;
            dy = v.y;
            dz = v.z;
        }
        if (dx != 0 || dy != 0 || dz != 0) {
            setBoundingBox(getBoundingBox().move(dx, dy, dz));
            setLocationFromBoundingbox();
        }
        if (Math.abs(oy) >= 1.0E-5F && Math.abs(dy) < 1.0E-5F) {
            stoppedByCollision = true;
        }
        onGround = oy != dy && oy < 0;
        if (ox != dx) {
            xd = 0;
        }
        if (oz != dz) {
            zd = 0;
        }
    }

    protected void setLocationFromBoundingbox() {
        AABB box = getBoundingBox();
        this.x = (box.minX + box.maxX) / 2.0;
        this.y = box.minY;
        this.z = (box.minZ + box.maxZ) / 2.0;
    }

    /** The packed light at the particle: block light in the low half, sky light in the high half. */
    protected int getLightColor(float partialTick) {
        // The light comes straight from the level's sky and block brightness. The game's renderer
        // helper also gives emissive blocks full brightness and raises block light to the block's
        // own light emission.
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!level.hasChunkAt(pos)) {
            return 0;
        }
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public boolean isAlive() {
        return !removed;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public boolean shouldCull() {
        return true;
    }

    /** Where the particle is drawn at a partial tick. */
    public AABB getRenderBoundingBox(float partialTick) {
        return getBoundingBox().inflate(1.0);
    }
}
