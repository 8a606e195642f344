package tremor.lair;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A small tremor: it roams under the ground toward its player, comes up
 * to bite, and works at a lair's walls or hub. A full blow while its heart
 * is open bursts it. Left alone, it sinks.
 *
 * <p>The state is one integer, synced; the client animates from it and
 * the age since the last change.
 */
public final class MiniTremor extends Crawler {
    /**
     * Holds one of the six state constants below. Every change goes through setState on the
     * server, which also zeroes the server's state clock.
     */
    static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(MiniTremor.class, EntityDataSerializers.INT);

    /** Still down under the ground. */
    public static final int UNDER = 0;
    /** Rising into its burst. */
    public static final int UP = 1;
    /** Broken. */
    public static final int BURST = 2;
    /** Sinking back under for good. */
    public static final int SINK = 3;
    /** At a wall: climbing out of the ground to work at it. */
    public static final int MEND = 4;
    /** Clinging to the hub. */
    public static final int FEED = 5;

    /** Ticks for a sink. */
    public static final int SINK_TICKS = 20;

    /**
     * Client-side timing: the tick of the last state change, how long the state before it lasted,
     * and the state now shown. Only onSyncedDataUpdated sets them.
     */
    private int clientSince;
    private int lastAge;
    private int clientState;
    /** The state before this one, kept for the view. */
    private int lastState;
    /** Where it stood when it began to mend or feed, kept for the view. */
    private Vec3 mendBase;

    /**
     * The player it hunts. Kept when no new player is found, so a player who comes back within
     * reach is hunted again.
     */
    UUID target;
    /** The lair that made it; {@code -1} for a loose one. */
    int lair;
    /**
     * Scales its speed through RaidRules.miniSpeed. A loose one uses 1.
     */
    int wave;
    /**
     * Server ticks since the last setState. The first tick in a new state reads 1, because tick
     * adds before the state acts.
     */
    private int stateTicks;
    /**
     * Ticks in a row with no ground ahead. At STUCK_TICKS it starts to burrow.
     */
    private int stuck;
    /** Ticks before it may come up again. */
    int rest;
    /** Whether it has just broken the ground onto its player. */
    private boolean burrowed;
    /** Set when told to sink while up or at work: it sinks once done. */
    private boolean away;
    boolean mender;
    int mendFor = -1;
    /** Feeds the hub, not a wall. */
    boolean feeds;
    /**
     * While set, one under the ground heads for this block instead of its player. It still needs a
     * player within reach, or it sinks.
     */
    BlockPos mendAt;
    /** The point of {@link #mendAt} it works on. */
    Vec3 latch;
    /** The face it turns to. */
    Vec3 face;
    /**
     * The path out to the latch and back, fixed when it latches on. Without both, mend drops it
     * back under.
     */
    private Vec3 mendFrom;
    private Vec3 mendTo;

    /** Ticks it may fail to find ground before it burrows instead. */
    static final int STUCK_TICKS = 20;
    /** The rate it burrows, as fraction of its wave speed. */
    static final double BURROW_PACE = 0.8;

    /** Its life: -1 for as long as the lair needs it, in ticks for a loose one. */
    private int life = -1;

    /**
     * A loose one: no lair keeps count of it. It hunts the given player
     * for its life in ticks, then sinks. None come in peaceful.
     */
    public static MiniTremor loose(ServerLevel level, double x, double y, double z, Player player, int life, int rest) {
        // Callers get null in peaceful or when the entity can't be made, and must check for it.
        if (tremor.TremorSwitch.peaceful(level)) {
            return null;
        }
        MiniTremor mini = LairEntities.MINI_TREMOR.get().create(level);
        if (mini == null) {
            return null;
        }
        mini.lair = -1;
        mini.wave = 1;
        mini.target = player.getUUID();
        mini.life = life;
        mini.rest = rest;
        // Placed before it is added, so it first appears at the given spot.
        mini.moveTo(x, y, z);
        level.addFreshEntity(mini);
        return mini;
    }

    public MiniTremor(EntityType<? extends MiniTremor> type, Level level) {
        super(type, level);
        // It never falls or collides. Every move is a setPos from its own logic.
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATE, UNDER);
    }

    /** Tracks state changes for the view, and crumbs where it comes up. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (STATE.equals(key)) {
            // The first update after spawning measures from tick zero, so lastAge is then its
            // whole age.
            lastAge = tickCount - clientSince;
            clientSince = tickCount;
            lastState = clientState;
            clientState = state();
            if (state() == MEND || state() == FEED) {
                mendBase = position();
            }
            if (level().isClientSide
                    && (state() == UP || state() == MEND || state() == FEED)) {
                crumbs(10, 0.18);
            }
        }
    }

    public int state() {
        return entityData.get(STATE);
    }

    /**
     * Both sides use this for the pick and heart windows: the client by its own clock, the server
     * by stateTicks. The two sides may read slightly different ages.
     */
    public int stateAge() {
        return level().isClientSide ? tickCount - clientSince : stateTicks;
    }

    /** How long the previous state lasted, by the client's clock. */
    public int struckAt() {
        return lastAge;
    }

    /** Where it began to mend, or where it stands. */
    public Vec3 mendBase() {
        return mendBase != null ? mendBase : position();
    }

    /** Whether the previous state was at a wall or the hub. */
    public boolean struckMending() {
        return lastState == MEND || lastState == FEED;
    }

    /**
     * Zeroes stateTicks even when the new state equals the current one.
     */
    private void setState(int state) {
        entityData.set(STATE, state);
        stateTicks = 0;
    }

    /** Sends it down: at once, or after its rise or work is done. */
    public void sinkAway() {
        // One that is up or at work finishes first and then sinks.
        if (state() == UP || state() == MEND || state() == FEED) {
            away = true;
        } else if (state() != BURST && state() != SINK) {
            // BURST and SINK are left as they are. Repeated calls, as tick makes every tick in
            // peaceful, change nothing.
            setState(SINK);
        }
    }

    @Override
    public boolean isPickable() {
        // Hit windows by state age. A riser can be hit from tick 3 to 22 of its 26. One at a wall
        // can be hit from tick 3 to 40, and one at the hub from tick 3 to 70. Outside these it
        // can't be hit at all.
        int age = stateAge();
        return ((state() == UP && age <= tremor.core.lair.RaidRules.HIT_UNTIL) || ((state() == MEND || state() == FEED) && age <= 10 + held())) && age >= tremor.core.lair.RaidRules.HIT_FROM && !isRemoved();
    }

    /** A full blow while its heart is open bursts it; anything else glances off. It never takes damage. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Only the server judges blows; the client always answers false. It returns true only when
        // the blow bursts it.
        if (!level().isClientSide && isPickable()) {
            boolean full = tremor.core.lair.HeartRules.kills(amount);
            boolean helmet = source.getEntity() instanceof net.minecraft.world.entity.LivingEntity by
                    && tremor.item.ResonantHelmetItem.worn(by);
            tremor.Tremor.LOGGER.info(
                    "Lair #{}: a blow of {} at a small one at tick {} of its {}, its striker {} the resonant helmet: {}",
                    lair, String.format(java.util.Locale.ROOT, "%.2f", amount), stateAge(),
                    state() == UP ? "rise" : "clinging", helmet ? "in" : "without",
                    heartOpen() && full ? "it breaks" : "it glances off");
            // Both are needed. A full blow while the heart is shut only glances, and so does a
            // weak one while it is open.
            if (heartOpen() && full) {
                burst();
                return true;
            }
            glance();
            return false;
        }
        return false;
    }

    /** Whether a blow can break it now. */
    public boolean heartOpen() {
        // Always at the wall or the hub; while rising, only in the rules' window.
        return state() == MEND || state() == FEED || state() == UP && tremor.core.lair.HeartRules.open(stateAge());
    }

    /** The client tick its last blow glanced off. */
    private int glancedAt = -1000;

    /** A blow that does not break it: dust, a hit sound, and an event for the client. */
    private void glance() {
        if (level() instanceof ServerLevel level) {
            net.minecraft.world.level.block.state.BlockState ground = ground();
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
                    getX(), getY() + 0.6, getZ(), 7, 0.25, 0.2, 0.25, 0.05);
            level.playSound(null, getX(), getY(), getZ(),
                    ground.getSoundType().getHitSound(), net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.6F);
            // The client stamps glancedAt when this event arrives. handleEntityEvent is the only
            // place it is set.
            level.broadcastEntityEvent(this, GLANCE);
        }
    }

    /**
     * Must not match an event id the superclass handles, since all other ids are passed on to it.
     */
    private static final byte GLANCE = 70;

    @Override
    public void handleEntityEvent(byte id) {
        if (id == GLANCE) {
            glancedAt = tickCount;
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** How long ago, by this one's own clock, a blow last glanced off. */
    public int sinceGlance() {
        return tickCount - glancedAt;
    }

    /** The reach of a resonance arrow's pulse, in blocks. */
    public static final double RESONANCE_REACH = 4.0;

    /** A resonance arrow's pulse: bursts every small one in reach, under the ground or not. */
    public static boolean resonate(ServerLevel level, Vec3 at) {
        int n = 0;
        int under = 0;
        // The box is a cube around the point, and the filter trims it to a sphere of
        // RESONANCE_REACH. Ones already bursting or sinking are skipped, so none is counted or
        // burst twice.
        for (MiniTremor mini : level.getEntitiesOfClass(MiniTremor.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(RESONANCE_REACH),
                m -> m.position().distanceTo(at) <= RESONANCE_REACH
                        && m.state() != BURST && m.state() != SINK)) {
            under += mini.state() == UNDER ? 1 : 0;
            mini.burst();
            n++;
        }
        if (n > 0) {
            tremor.Tremor.LOGGER.info(
                    "A resonance arrow's pulse bursts {} small one(s) within {} blocks, {} of them under the ground",
                    n, RESONANCE_REACH, under);
        }
        return n > 0;
    }

    /**
     * tick discards it after 8 ticks in BURST.
     */
    private void burst() {
        setState(BURST);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, ground()),
                    getX(), getY() + 0.6, getZ(), 26, 0.3, 0.3, 0.3, 0.15);
            level.playSound(null, getX(), getY(), getZ(),
                    tremor.sound.TremorSounds.CRACK.get(),
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 1.35F);
            level.playSound(null, getX(), getY(), getZ(),
                    net.minecraft.sounds.SoundEvents.MUD_BREAK,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.7F);
            tremor.Tremor.LOGGER.info("Lair #{}: a mini tremor is struck and bursts at {} {} {}",
                    lair, (int) getX(), (int) getY(), (int) getZ());
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (state() == UNDER && tickCount % 7 == 0) {
                // A few crumbs over where it runs.
                crumbs(1, 0.08);
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();
        stateTicks++;
        // life counts down only while positive. So -1 never ends, and reaching 0 calls sinkAway
        // once. With life 100, a loose one is sent down on its hundredth server tick.
        if (life > 0 && --life == 0 || tremor.TremorSwitch.peaceful(level)) {
            // A loose one sinks when its life runs out; every one sinks in peaceful.
            sinkAway();
        }
        switch (state()) {
            case UP -> up(level);
            case BURST -> {
                if (stateTicks >= 8) {
                    discard();
                }
            }
            case SINK -> {
                if (stateTicks >= SINK_TICKS) {
                    discard();
                }
            }
            case MEND, FEED -> mend(level);
            // Covers UNDER and any unknown state value.
            default -> under(level);
        }
    }

    /**
     * Keeps the held player if alive and not spectating; otherwise picks afresh from
     * WorldLairs.prey. Any result beyond 48 blocks (2304 squared) counts as none.
     */
    private net.minecraft.world.entity.player.Player prey(ServerLevel level) {
        net.minecraft.world.entity.player.Player player =
                target == null ? null : level.getPlayerByUUID(target);
        if (player == null || !player.isAlive() || player.isSpectator()) {
            // Pick a new target only when the old one is gone.
            player = WorldLairs.prey(level, this);
            target = player != null ? player.getUUID() : target;
        }
        return player == null || !player.isAlive() || player.isSpectator()
                || distanceToSqr(player) > 48.0 * 48.0 ? null : player;
    }

    /** Roaming under the ground and rising onto its prey. */
    private void under(ServerLevel level) {
        net.minecraft.world.entity.player.Player player = prey(level);
        // Sinks when no player is in reach, even with a mend spot set.
        if (player == null) {
            // No player to hunt within reach.
            sinkAway();
            return;
        }
        // rest counts down only in this method.
        if (rest > 0) {
            rest--;
        }
        if (mendAt != null) {
            toMend(level);
            return;
        }
        double dx = player.getX() - getX();
        double dz = player.getZ() - getZ();
        double d = Math.hypot(dx, dz);
        double dy = player.getY() - getY();
        net.minecraft.core.BlockPos cell = blockPosition();
        boolean inRock = !level.getBlockState(cell).getCollisionShape(level, cell).isEmpty();
        boolean clear = clearOfPlayers(level);
        // To come up, it must be rested, within 3 blocks across and 2.5 up or down of its player,
        // and not inside a solid block. No player footprint may be within one cell.
        if (rest == 0 && d <= tremor.core.lair.RaidRules.SURFACE_REACH && Math.abs(dy) <= tremor.core.lair.RaidRules.SURFACE_HEIGHT && !inRock && clear) {
            // atan2(-dx, dz) is the yaw that faces along (dx, dz).
            setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            setState(UP);
            tremor.Tremor.LOGGER.info(
                    "Lair #{}: a mini tremor comes up at {} {} {}, {} cells off its player (their box)",
                    lair, (int) Math.floor(getX()), (int) Math.floor(getY()), (int) Math.floor(getZ()),
                    cellsOff(player));
            level.playSound(null, getX(), getY(), getZ(),
                    tremor.sound.TremorSounds.PULL.get(),
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 1.3F);
            return;
        }
        // Despite its name, true sends it to burrow. That happens after STUCK_TICKS with no ground
        // while out of rock, or when its player is over 2.5 blocks up or down within 6 across.
        // Being in rock also burrows, through the check below.
        boolean floorVisible = !inRock && stuck >= STUCK_TICKS
                || Math.abs(dy) > 2.5 && d <= 6.0;
        if (!inRock && !floorVisible) {
            double aim = d <= 3.0 && !clear ? 2.85 : 2.3; // Keeps a little further off while too close to a player to come up.
            // Within 0.08 of the aim it stays put, which keeps it from jittering on that ring.
            if (Math.abs(d - aim) < 0.08) {
                return;
            }
            // When on top of its player, it takes a direction from its entity id instead of
            // dividing by zero.
            double ux = d > 0.001 ? dx / d : Math.sin(getId());
            double uz = d > 0.001 ? dz / d : Math.cos(getId());
            // The step is signed and clamped, so it never passes the aim ring in one tick. At a
            // speed of 0.2 and aim 2.3: from d 5 it moves 0.2 closer, from 2.35 only 0.05, and
            // from 2.0 it backs off 0.2.
            double step = Math.signum(d - aim) * Math.min(Math.abs(d - aim), tremor.core.lair.RaidRules.miniSpeed(wave));
            double nx = getX() + ux * step;
            double nz = getZ() + uz * step;
            Double ny = floor(level, nx, getY(), nz);
            if (ny == null) { // No ground ahead: slide along one axis instead.
                ny = floor(level, nx, getY(), getZ());
                if (ny != null) {
                    nz = getZ();
                } else {
                    ny = floor(level, getX(), getY(), nz);
                    nx = getX();
                }
            }
            // Once clear of players, it won't step into a spot that isn't clear. One that starts
            // too close may still move.
            if (ny != null && clear && !clearAt(level, nx, ny, nz)) {
                return;
            }
            if (ny != null) {
                setPos(nx, ny, nz);
                setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                stuck = 0;
            } else {
                // Counts toward STUCK_TICKS.
                stuck++;
            }
            return;
        }
        burrow(level, player);
    }

    /**
     * Digs straight through blocks toward one block below its player's feet, at BURROW_PACE of its
     * speed. It snaps onto ground only where that ground is within 2.5 blocks of its player's
     * height and 3 across, so it surfaces near them.
     */
    private void burrow(ServerLevel level, net.minecraft.world.entity.player.Player player) {
        double bx = player.getX() - getX();
        double by = player.getY() - 1.0 - getY();
        double bz = player.getZ() - getZ();
        double bd = Math.sqrt(bx * bx + by * by + bz * bz);
        // Already there. This also avoids dividing by nearly zero.
        if (bd < 0.05) {
            return;
        }
        double step = Math.min(bd, tremor.core.lair.RaidRules.miniSpeed(wave) * BURROW_PACE);
        double nx = getX() + bx / bd * step;
        double ny = getY() + by / bd * step;
        double nz = getZ() + bz / bd * step;
        Double floor = floor(level, nx, ny, nz);
        if (floor != null
                && Math.abs(player.getY() - floor) <= 2.5
                && Math.hypot(player.getX() - nx, player.getZ() - nz) <= 3.0) {
            ny = floor;
            stuck = 0;
            // burrowed limits the log to the first arrival of a run.
            if (!burrowed) {
                tremor.Tremor.LOGGER.info(
                        "Lair #{}: a mini tremor comes through the rock to its player at {} {} {}",
                        lair, (int) Math.floor(nx), (int) Math.floor(ny), (int) Math.floor(nz));
            }
            burrowed = true;
        } else {
            burrowed = false;
        }
        setPos(nx, ny, nz);
        setYRot((float) Math.toDegrees(Math.atan2(-bx, bz)));
    }

    /** Moves in a straight line to the spot it mends from, then latches on. */
    private void toMend(ServerLevel level) {
        // Only horizontal distance counts. Height closes 20 percent of the gap each tick, so from
        // 5 blocks off it moves 1, then 0.8. It latches only once rested and given a latch; until
        // then it waits on the spot.
        double tx = mendAt.getX() + 0.5;
        double tz = mendAt.getZ() + 0.5;
        double dx = tx - getX();
        double dz = tz - getZ();
        double d = Math.hypot(dx, dz);
        if (d < 0.3) {
            if (rest == 0 && latch != null) {
                setPos(tx, mendAt.getY(), tz);
                mendFrom = position();
                mendTo = latch;
                if (face != null) {
                    // Faces along the line from latch to face.
                    setYRot((float) Math.toDegrees(Math.atan2(-(face.x - latch.x), face.z - latch.z)));
                }
                setState(feeds ? FEED : MEND);
                level.playSound(null, getX(), getY(), getZ(),
                        tremor.sound.TremorSounds.PULL.get(),
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.9F, 1.1F);
            }
            return;
        }
        double step = Math.min(d, tremor.core.lair.RaidRules.miniSpeed(wave));
        setPos(getX() + dx / d * step, getY() + (mendAt.getY() - getY()) * 0.2, getZ() + dz / d * step);
        setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    /** Ten ticks out to the latch, held until the work counts, then ten ticks back. */
    private void mend(ServerLevel level) {
        // At a wall, held is 40. It moves out over ticks 1 to 10, stays still until 40, and
        // reports the work once at 40. It moves back over ticks 41 to 50 and is done at 50. At the
        // hub it holds to 70 and ends at 80.
        int t = stateTicks;
        int held = 10 + held();
        if (mendFrom == null || mendTo == null) {
            setState(UNDER); // No latch to work from.
            return;
        }
        if (t <= 10) {
            goTo(mendFrom.lerp(mendTo, smooth(t / 10.0)));
        } else if (t == held) {
            // Nothing is reported once it has been sent away, or when mendAt has been cleared.
            if (!away && mendAt != null && state() == FEED) {
                WorldLairs.fed(level, this);
            } else if (!away && mendAt != null) {
                WorldLairs.mended(level, this);
            }
        } else if (t > held) {
            goTo(mendTo.lerp(mendFrom, smooth((t - held) / 10.0)));
        }
        // One sent away sinks for good; the rest go back under.
        if (t >= held + 10) {
            setPos(mendFrom.x, mendFrom.y, mendFrom.z);
            setState(away ? SINK : UNDER);
            rest = 15; // Keeps it from latching again at once.
        }
    }

    /** Ticks it holds at the latch. */
    public int held() {
        // Every state but FEED reads 30.
        return state() == FEED ? tremor.core.lair.RaidRules.FEED_TICKS : tremor.core.lair.RaidRules.MEND_TICKS;
    }

    private void goTo(Vec3 at) {
        setPos(at.x, at.y, at.z);
    }

    private static double smooth(double x) {
        // Clamped to 0..1. An input of 0.5 gives 0.5, and 0.25 gives about 0.16.
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);  // Smoothstep.
    }

    /** How many cells it is off the player's block footprint; 0 means under it. */
    int cellsOff(net.minecraft.world.entity.player.Player player) {
        // The Chebyshev distance from its cell to the cells under the player's box. A box from x
        // 10.3 to 10.9 covers only cell 10, so one at x 12.5 is 2 off.
        net.minecraft.world.phys.AABB box = player.getBoundingBox();
        int mx = net.minecraft.util.Mth.floor(getX());
        int mz = net.minecraft.util.Mth.floor(getZ());
        int x0 = net.minecraft.util.Mth.floor(box.minX), x1 = net.minecraft.util.Mth.floor(box.maxX);
        int z0 = net.minecraft.util.Mth.floor(box.minZ), z1 = net.minecraft.util.Mth.floor(box.maxZ);
        int gx = mx < x0 ? x0 - mx : mx > x1 ? mx - x1 : 0;
        int gz = mz < z0 ? z0 - mz : mz > z1 ? mz - z1 : 0;
        return Math.max(gx, gz);
    }

    boolean clearOfPlayers(ServerLevel level) {
        return clearAt(level, getX(), getY(), getZ());
    }

    /**
     * Ignores spectators, players whose feet are more than 3 above y, and players whose heads are
     * more than 1 below it. Clear means no other player's footprint is 0 or 1 cells off.
     */
    boolean clearAt(ServerLevel level, double x, double y, double z) {
        int mx = net.minecraft.util.Mth.floor(x);
        int mz = net.minecraft.util.Mth.floor(z);
        for (net.minecraft.world.entity.player.Player p : level.players()) {
            if (p.isSpectator() || p.getY() > y + 3.0
                    || p.getY() + p.getBbHeight() < y - 1.0) {
                continue;
            }
            net.minecraft.world.phys.AABB box = p.getBoundingBox();
            int x0 = net.minecraft.util.Mth.floor(box.minX), x1 = net.minecraft.util.Mth.floor(box.maxX);
            int z0 = net.minecraft.util.Mth.floor(box.minZ), z1 = net.minecraft.util.Mth.floor(box.maxZ);
            int gx = mx < x0 ? x0 - mx : mx > x1 ? mx - x1 : 0;
            int gz = mz < z0 ? z0 - mz : mz > z1 ? mz - z1 : 0;
            // Within a cell of a player's footprint.
            if (Math.max(gx, gz) < 2) {
                return false;
            }
        }
        return true;
    }

    /** At 9 the one strike of the burst, at 26 the burrow back. */
    private void up(ServerLevel level) {
        // It bites only once, at tick 9. The player must be within 2.9 blocks across (8.41 is its
        // square), from 1.2 below to 2.7 above, and not in creative.
        if (stateTicks == tremor.core.lair.RaidRules.BITE_AT) {
            net.minecraft.world.entity.player.Player player = prey(level);
            double dx = player == null ? 0 : player.getX() - getX();
            double dz = player == null ? 0 : player.getZ() - getZ();
            double dy = player == null ? 0 : player.getY() - getY();
            if (player != null && dx * dx + dz * dz <= 8.41
                    && dy >= -1.2 && dy <= 2.7
                    && !player.isCreative()) {
                player.hurt(bite(level), tremor.core.lair.RaidRules.bite(
                        tremor.config.Difficulty.current().gameLevel(level.getDifficulty().getId())));
                tremor.Tremor.LOGGER.info("Lair #{}: a mini tremor bites {} at {} {} {}",
                        lair, player.getGameProfile().getName(),
                        (int) Math.floor(player.getX()), (int) Math.floor(player.getY()), (int) Math.floor(player.getZ()));
                level.playSound(null, getX(), getY(), getZ(),
                        tremor.sound.TremorSounds.STRIKE.get(),
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.7F, 1.5F);
            }
        }
        if (stateTicks >= tremor.core.lair.RaidRules.UP_TICKS) {
            setState(away ? SINK : UNDER);
            // Waits 30 to 60 ticks before it may come up again.
            rest = tremor.core.lair.RaidRules.REST_TICKS + random.nextInt(31);
        }
    }

    /** The bite's damage source. */
    private net.minecraft.world.damagesource.DamageSource bite(ServerLevel level) {
        return new net.minecraft.world.damagesource.DamageSource(level.registryAccess()
                .registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                .getHolderOrThrow(WorldLairs.BITE), this);
    }

    /** The standing height near (x, y, z): the same level, one up, then down to four below; null if none. */
    static Double floor(ServerLevel level, double x, double y, double z) {
        // The 0.01 lifts a height a hair below a block's top into the next cell. The result is an
        // open cell over a sturdy top face, returned as its bottom. Cells are tried at 0, +1, then
        // -1 to -4, giving null if none of the six fits.
        int fx = (int) Math.floor(x), fy = (int) Math.floor(y + 0.01), fz = (int) Math.floor(z);
        for (int dy : new int[]{0, 1, -1, -2, -3, -4}) {
            net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(fx, fy + dy, fz);
            net.minecraft.core.BlockPos below = at.below();
            if (level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                    && level.getBlockState(below).isFaceSturdy(level, below, net.minecraft.core.Direction.UP)) {
                return (double) at.getY();
            }
        }
        return null;
    }

    /** The block half a block under it, or stone or deepslate where that is air. */
    net.minecraft.world.level.block.state.BlockState ground() {
        net.minecraft.world.level.block.state.BlockState state = level().getBlockState(
                net.minecraft.core.BlockPos.containing(getX(), getY() - 0.5, getZ()));
        // Air is replaced so particles and sounds always have a block: deepslate below y 0, stone
        // otherwise.
        return state.isAir() ? (getY() < 0 ? net.minecraft.world.level.block.Blocks.DEEPSLATE
                : net.minecraft.world.level.block.Blocks.STONE).defaultBlockState() : state;
    }

    private void crumbs(int n, double up) {
        net.minecraft.world.level.block.state.BlockState ground = ground();
        for (int i = 0; i < n; i++) {
            level().addParticle(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
                    getX() + (random.nextDouble() - 0.5) * 0.9, getY() + 0.15,
                    getZ() + (random.nextDouble() - 0.5) * 0.9, 0.0, up, 0.0);
        }
    }

    /**
     * It can't be pushed or collided with, so players pass through it.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    /**
     * It is never saved with the chunk and carries no save data, so its fields are lost on unload.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
