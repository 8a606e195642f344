package tremor.hollow.parts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.block.TremorBlocks;

/**
 * One part of the boil: a bud to strike, a plug over a hole, an ear, a plate, a hold or a twin.
 *
 * <h2>State</h2>
 * All of it is synced <i>data</i>, so the client sees every part the server has: its kind, its {@link #geom
 * geometry}, a hit count, two clocks and a carried stack. Times count game ticks; {@link #NEVER} means the event
 * has not happened.
 *
 * <p><b>Persistence:</b> none. {@link #shouldBeSaved()} is false, so parts are never written to disk.
 */
public final class HollowPart extends Entity {

    // what it does
    /** A live point on the boil, which you strike until it bursts. */
    public static final int BUD = 0;

    /** A plug over a hole, which opens and shuts. */
    public static final int PLUG = 1;

    /** An ear. */
    public static final int EAR = 2;

    /** A plate. */
    public static final int PLATE = 3;

    /** A hold, which lets go once it has taken enough blows. */
    public static final int HOLD = 4;

    /** A twin, with a countdown in seconds once it has been started. */
    public static final int TWIN = 5;

    // synced state
    /** What it does: one of the kind constants above. */
    static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(HollowPart.class,
            EntityDataSerializers.INT);

    /** Which boil grew it. */
    static final EntityDataAccessor<Integer> FAMILY = SynchedEntityData.defineId(HollowPart.class,
            EntityDataSerializers.INT);

    /** The tether it came off, if any, or 0. */
    static final EntityDataAccessor<Integer> CORD = SynchedEntityData.defineId(HollowPart.class,
            EntityDataSerializers.INT);

    /** How many times it has been struck, opened or fed, depending on its kind. */
    static final EntityDataAccessor<Integer> HITS = SynchedEntityData.defineId(HollowPart.class,
            EntityDataSerializers.INT);

    /** Game time of its last event: the strike for a bud, the start of shutting for a plug. {@link #NEVER} if none. */
    static final EntityDataAccessor<Integer> T0 = SynchedEntityData.defineId(HollowPart.class,
            EntityDataSerializers.INT);

    /** Game time it was done: burst, let go, swallowed, or (for a plug) opened. {@link #NEVER} if none. */
    static final EntityDataAccessor<Integer> T1 = SynchedEntityData.defineId(HollowPart.class,
            EntityDataSerializers.INT);

    /** The stack it has swallowed. */
    static final EntityDataAccessor<ItemStack> ITEM = SynchedEntityData.defineId(HollowPart.class,
            EntityDataSerializers.ITEM_STACK);

    /**
     * Everything about its shape, fixed when it is set. Keys read here: {@code heart} (the point it is rooted
     * in), {@code hits} (blows a bud takes), {@code seconds} (a twin's countdown), {@code holds} (blows before a
     * hold or plug gives), {@code cells} ({@code x,y,z} triples a plug covers), {@code way}, {@code veil},
     * {@code face} (the face a bud sits on), {@code length}, {@code target}, {@code self} and {@code soft}.
     */
    static final EntityDataAccessor<CompoundTag> GEOM = SynchedEntityData.defineId(HollowPart.class,
            EntityDataSerializers.COMPOUND_TAG);

    /** "Never happened". Far enough in the past that no plug is ever mid-cycle at it. */
    public static final int NEVER = -1_000_000;

    /** True once a burst bud has let go of the part it was holding. */
    private boolean released;

    /**
     * Parts are placed and moved only by code, so no physics and no gravity act on them.
     */
    public HollowPart(EntityType<? extends HollowPart> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Both clocks start at NEVER, so a new part is neither started nor gone.
        builder.define(KIND, BUD);
        builder.define(FAMILY, 0);
        builder.define(CORD, 0);
        builder.define(HITS, 0);
        builder.define(T0, NEVER);
        builder.define(T1, NEVER);
        builder.define(ITEM, ItemStack.EMPTY);
        builder.define(GEOM, new CompoundTag());
    }

    /**
     * Sets its kind, boil and geometry, then puts it at {@code at} with a box built from that geometry.
     */
    public void set(int kind, int family, CompoundTag geom, Vec3 at) {
        // Kind and geometry are stored before the box is built, because makeBoundingBox reads
        // both.
        this.entityData.set(KIND, kind);
        this.entityData.set(FAMILY, family);
        this.entityData.set(GEOM, geom);
        this.setPos(at);
        this.setBoundingBox(this.makeBoundingBox());
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public int family() {
        return this.entityData.get(FAMILY);
    }

    /** The tether it came off, if any, or 0. */
    public int cordFamily() {
        return this.entityData.get(CORD);
    }

    /** Sets the tether it came off. */
    public void cordFamily(int family) {
        this.entityData.set(CORD, family);
    }

    public CompoundTag geom() {
        return this.entityData.get(GEOM);
    }

    /** How many times it has been struck. */
    public int hits() {
        return this.entityData.get(HITS);
    }

    /** Ticks since it was last struck, as a real number so the animation can ease in between. */
    public double sinceHit(double now) {
        return now - this.entityData.get(T0);
    }

    /** Ticks since it was done. */
    public double sinceGone(double now) {
        return now - this.entityData.get(T1);
    }

    /** Whether it is done: burst, let go, swallowed, or (for a plug) opened. */
    public boolean gone() {
        return this.entityData.get(T1) != NEVER;
    }

    /** Whether its first clock has been set. */
    public boolean since() {
        return this.entityData.get(T0) != NEVER;
    }

    /** The stack it is carrying. */
    public ItemStack item() {
        return this.entityData.get(ITEM);
    }

    /** Ticks a plug has been open at game time {@code now}, see {@link PartRules#plugOpen}. */
    public double openTicks(double now) {
        // For a plug, T1 is when it opened and T0 is when it started shutting, in that argument
        // order.
        return PartRules.plugOpen(now, this.entityData.get(T1), this.entityData.get(T0));
    }

    /** The point it is rooted in. */
    public BlockPos heart() {
        return BlockPos.of(this.geom().getLong("heart"));
    }

    /** Strikes a bud. Bursts it on the last blow; otherwise flinches it. */
    public void strike() {
        // Only a live bud on the server counts a strike; a burst bud ignores further blows.
        if (this.kind() != BUD || this.gone() || !(this.level() instanceof ServerLevel sl)) return;

        int time = (int) sl.getGameTime();
        // The count goes up before the burst test. With the default three blows, strikes one and
        // two flinch and the third bursts; a count of zero or less bursts on the first strike.
        int count = this.hits() + 1;
        this.entityData.set(HITS, count);
        // T0 is restamped on every strike, the bursting one included.
        this.entityData.set(T0, time);
        boolean burst = count >= this.blows();
        // flakes where it was struck, and a note that climbs a little with every stroke; the burst gets the
        // break sound
        Vec3 at = this.position();
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                TremorBlocks.LAIR_VEIN.get().defaultBlockState()),
                at.x, at.y, at.z, burst ? 26 : 7, 0.12, 0.12, 0.12, 0.08);
        // The flinch pitch is 0.9 plus 0.15 per stroke: 1.05 on the first, 1.2 on the second.
        sl.playSound(null, at.x, at.y, at.z, burst ? SoundEvents.SCULK_BLOCK_BREAK : SoundEvents.SCULK_BLOCK_HIT,
                SoundSource.HOSTILE, burst ? 1.0F : 0.8F, burst ? 0.7F : 0.9F + 0.15F * count);
        if (burst) this.entityData.set(T1, time);
        Tremor.LOGGER.info("Hollow parts: the boil took stroke {} of {} at game time {}{}",
                count, this.blows(), time, burst ? " and burst" : "");
    }

    /** Bursts a live bud at once by giving it its last blow. */
    public void burst() {
        if (this.kind() == BUD && !this.gone()) {
            // One short of the count, so the strike below reaches it and bursts whatever the count
            // is.
            this.entityData.set(HITS, this.blows() - 1);
            this.strike();
        }
    }

    /** Blows a bud takes to burst. */
    public int blows() {
        CompoundTag geom = this.geom();
        // A geometry without "hits" falls back to PartRules.BURST_HITS.
        return geom.contains("hits") ? geom.getInt("hits") : PartRules.BURST_HITS;
    }

    /**
     * Sets a countdown count and starts its clock now, or clears the clock when the count is not positive.
     *
     * @param in the count to store
     */
    public void countdown(int in) {
        // A twin keeps its countdown in the hit count.
        this.entityData.set(HITS, in);
        this.entityData.set(T0, in > 0 ? (int) this.level().getGameTime() : NEVER);
    }

    /** For a twin, its hit count; 0 for every other kind. */
    public int brokenTwin() {
        return this.kind() == TWIN ? this.hits() : 0;
    }

    /**
     * Seconds a twin has left on its countdown, or {@code -1} when it is not a running twin.
     */
    public double secondsLeft(double now) {
        if (this.kind() != TWIN || !this.since() || this.gone()) return -1;
        // Elapsed ticks over 20 give seconds, so a 10 second countdown started 60 ticks ago has 7
        // left, never below 0. A geometry without "seconds" reads 0.
        return Math.max(0, this.geom().getDouble("seconds") - this.sinceHit(now) / 20.0);
    }

    /**
     * Opens a hold or a plug. A hold counts the blow and lets go once it has taken its {@code holds}. A plug
     * with {@code holds} has to be hit that many times while shut; then it opens, or reopens while shutting.
     */
    public void open() {
        int time = (int) this.level().getGameTime();
        if (this.kind() == HOLD) {
            // A hold that has let go takes no more blows.
            if (this.gone()) return;
            int count = this.hits() + 1;
            this.entityData.set(HITS, count);
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.HONEY_BLOCK_BREAK,
                    SoundSource.HOSTILE, 0.9F, 0.6F);
            // A hold with no "holds" reads 0 and lets go on its first blow.
            if (count >= this.geom().getInt("holds")) this.entityData.set(T1, time);
            return;
        }
        if (this.kind() != PLUG) return;
        // a shut plug with a count has to be hit that many times before it opens
        if (this.geom().contains("holds") && this.openTicks(time) < 0) {
            int count = this.hits() + 1;
            this.entityData.set(HITS, count);
            // The count is reset only by mend(), so once it has been reached, every later hit on a
            // shut plug opens it at once.
            if (count < this.geom().getInt("holds")) return;
        }
        double open = this.openTicks(time);
        // Shutting means T0 is set and not before T1. A plug that is open and not shutting is left
        // as it is.
        boolean mid = this.entityData.get(T0) != NEVER && this.entityData.get(T0) >= this.entityData.get(T1);
        // open it from wherever it stands, so a plug caught while shutting goes back up from there
        if (open < 0 || mid) {
            // Back-dates the opening by how far open it still is, so it rises from there. A
            // shutting plug 18 ticks open gets T1 = now - 18; a shut one (-1) gets T1 = now.
            this.entityData.set(T1, time - (int) Math.max(0, Math.round(open)));
            // Clearing T0 moves plugOpen off its shutting branch.
            this.entityData.set(T0, NEVER);
            Vec3 at = this.position();
            this.level().playSound(null, at.x, at.y, at.z, SoundEvents.SCULK_BLOCK_SPREAD,
                    SoundSource.HOSTILE, 1.0F, 0.6F);
            this.level().playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_STEP,
                    SoundSource.HOSTILE, 1.0F, 0.5F);
        }
    }

    /** Makes a plug fully open now. */
    public void opened() {
        // 100 ticks back is past the 30 tick cap in PartRules.plugOpen, so the plug reads fully
        // open and passable at once.
        this.entityData.set(T1, (int) this.level().getGameTime() - 100);
        this.entityData.set(T0, NEVER);
    }

    /** Starts shutting an open plug. */
    public void shut() {
        int time = (int) this.level().getGameTime();
        // Only an open plug can start shutting.
        if (this.kind() != PLUG || this.openTicks(time) < 0) return;
        // Already shutting. Restamping T0 would raise min(30, T0 - T1) in plugOpen and jump the
        // plug back open.
        if (this.entityData.get(T0) >= this.entityData.get(T1)) return;
        this.entityData.set(T0, time);
        Vec3 at = this.position();
        this.level().playSound(null, at.x, at.y, at.z, SoundEvents.SCULK_BLOCK_CHARGE,
                SoundSource.HOSTILE, 1.0F, 0.5F);
        this.level().playSound(null, at.x, at.y, at.z, SoundEvents.SLIME_BLOCK_BREAK,
                SoundSource.HOSTILE, 0.6F, 0.5F);
    }

    /** Sets the first clock to now, or clears it. */
    public void mark(boolean on) {
        this.entityData.set(T0, on ? (int) this.level().getGameTime() : NEVER);
    }

    /** Ends it without fanfare. */
    public void end() {
        // An earlier end time is kept.
        if (!this.gone()) this.entityData.set(T1, (int) this.level().getGameTime());
    }

    /** Takes one of the stack into it and counts the swallow. */
    public void swallow(ItemStack stack) {
        // Stores a one-item copy; the passed stack is not shrunk here.
        this.entityData.set(ITEM, stack.copyWithCount(1));
        // Swallowing marks the part gone.
        this.entityData.set(T1, (int) this.level().getGameTime());
        this.entityData.set(HITS, this.hits() + 1);
    }

    /** Brings this one back to life. */
    public void mend() {
        // The carried stack is left as it is.
        this.entityData.set(HITS, 0);
        this.entityData.set(T0, NEVER);
        this.entityData.set(T1, NEVER);
        this.released = false;
    }

    @Override
    public void tick() {
        super.tick();
        // The release runs once, on the server, and for a burst bud only.
        if (this.level().isClientSide || this.kind() != BUD || !this.gone() || this.released) return;

        // once the burst and the slack running down its line are over, the bud lets go of the part it held
        CompoundTag geom = this.geom();
        // Waits BURST_TICKS (10) and then for the slack to run down the line at 5 blocks a second.
        // A 4 block line releases 10 + 16 = 26 ticks after the burst.
        double slack = this.sinceGone(this.level().getGameTime())
                - (10 + geom.getDouble("length") / 5.0 * 20.0);
        if (slack < 0) return;
        // Set before opening the target, so the target is opened at most once, and the release is
        // spent even when no target is found.
        this.released = true;
        if (geom.contains("target") && this.level().getEntity(geom.getInt("target")) instanceof HollowPart target) {
            target.open();
        }
    }

    // shape for collision
    @Override
    protected AABB makeBoundingBox() {
        // the superclass builds the box during its own construction, before any data exists to read
        if (this.entityData == null) return super.makeBoundingBox();

        CompoundTag geom = this.geom();
        if (this.kind() == PLUG && geom.contains("cells")) {
            // Cells are read in x,y,z triples and a trailing partial triple is ignored. With no
            // cells the default box is used.
            int[] cells = geom.getIntArray("cells");
            int way = geom.getInt("way");
            AABB box = null;
            for (int i = 0; i + 2 < cells.length; i += 3) {
                AABB cell = new AABB(cells[i], cells[i + 1], cells[i + 2],
                        cells[i] + 1, cells[i + 1] + 1, cells[i + 2] + 1);
                // The union of all unit cells.
                box = box == null ? cell : box.minmax(cell);
            }
            // a veiled plug sits inside its cells, any other stands a little proud of them along its way
            double out = geom.getBoolean("veil")
                    ? -PartRules.PLUG_THIN : PartRules.PLUG_HALF - 0.5;
            // Only the x or z extent along the way changes; for an up or down way both offsets are
            // 0. One cell facing east is 1.4 wide along x, or 0.6 when veiled.
            return box == null ? super.makeBoundingBox()
                    : box.inflate(Math.abs(SurfacePath.DX[way]) * out, 0, Math.abs(SurfacePath.DZ[way]) * out);
        }
        if (this.kind() == BUD && geom.contains("face")) {
            int side = SurfacePath.side(geom.getLong("face"));
            double out = 0.17;
            double half = PartRules.BUD_HALF;
            // The centre sits 0.17 out along the face, so the box runs from the part's position to
            // 0.34 out (BUD_OUT) and is 0.6 wide across it.
            double x = this.getX() + SurfacePath.DX[side] * out;
            double y = this.getY() + SurfacePath.DY[side] * out;
            double z = this.getZ() + SurfacePath.DZ[side] * out;
            return new AABB(x - (SurfacePath.DX[side] != 0 ? out : half),
                    y - (SurfacePath.DY[side] != 0 ? out : half),
                    z - (SurfacePath.DZ[side] != 0 ? out : half),
                    x + (SurfacePath.DX[side] != 0 ? out : half),
                    y + (SurfacePath.DY[side] != 0 ? out : half),
                    z + (SurfacePath.DZ[side] != 0 ? out : half));
        }
        return super.makeBoundingBox();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // the box is built from the geometry and the kind, so rebuild it whenever either arrives
        if (this.entityData != null && (GEOM.equals(key) || KIND.equals(key))) {
            this.setBoundingBox(this.makeBoundingBox());
        }
    }

    /** Only a live bud can be aimed at, unless its geometry says {@code self}. */
    @Override
    public boolean isPickable() {
        return this.kind() == BUD && !this.gone() && !this.geom().getBoolean("self");
    }

    /**
     * A plug is solid until it has been open for {@link PartRules#PLUG_PASS} ticks; a live bud is solid unless
     * its geometry says {@code soft}; nothing else is.
     */
    @Override
    public boolean canBeCollidedWith() {
        // Solid while shut and until it is more than 20 ticks open. While shutting it turns solid
        // again once it drops back to 20.
        if (this.kind() == PLUG) return !(this.openTicks(this.level().getGameTime()) > PartRules.PLUG_PASS);
        return this.kind() == BUD && !this.gone() && !this.geom().getBoolean("soft");
    }

    /** A player's attack strikes the part on the server; the ordinary attack is always skipped. */
    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // Returning true skips the ordinary attack on both sides; only the server counts the
        // strike.
        if (attacker instanceof Player && !this.level().isClientSide) this.strike();
        return true;
    }

    /** Never takes damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Parts are never written to disk. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Nothing to read or write, since parts are never saved.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
