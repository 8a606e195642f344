package tremor.lair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.advancement.TremorTriggers;
import tremor.block.LairGripBlock;
import tremor.block.LairHeartBlock;
import tremor.block.TremorBlocks;
import tremor.command.ScriptStatus;
import tremor.core.behavior.TrapRules;
import tremor.core.lair.Grip;
import tremor.core.lair.Knot;
import tremor.core.lair.RaidRules;
import tremor.sound.TremorSounds;

/**
 * Runs the raids on the world's lairs: the waves of small ones, the cracks
 * in the grip's fingers and the strikes that burst them.
 */
public final class WorldLairs {

    /** Where one lair is in its life. */
    enum Phase {
        ASLEEP,
        RAID,
        LOOSE,
        ESCAPE,
        CLOSING,
        SPENT,
    }

    /** The live lairs of each dimension, by id. */
    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();


    /** Whether the player is under open sky, no more than 3 blocks below the ground around him. */
    static boolean open(ServerLevel level, ServerPlayer player) {
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        if (!level.canSeeSky(eye)) return false;
        // The surface is sampled 8 blocks away on the four sides and the lowest is kept. With a
        // lowest height of 64, a player with feet at Y 61 or above is open.
        int low = Integer.MAX_VALUE;
        for (int[] d : new int[][]{{8, 0}, {-8, 0}, {0, 8}, {0, -8}}) {
            low = Math.min(low, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                eye.getX() + d[0], eye.getZ() + d[1]));
        }
        return player.getY() >= low - 3;
    }

    // ---- the raid ---------------------------------------------------------

    private static void raid(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // failed runs before fail so that the count is raised and saved before the live state is
        // reset.
        ServerPlayer player = goesOn(level, lair, live);
        if (player == null) {
            failed(level, lair, "nobody is left at its heart");
            fail(level, lair, live, now, "its player is gone, dead or far");
            return;
        }
        // The heart's pain climbs with the wounds.
        int stage = RaidRules.stage(broken(live));
        heartBeat(level, lair, stage);
        if (stage != live.stage) {
            live.stage = stage;
            // The next beat can only be pulled earlier, never pushed later. A faster stage then
            // takes effect at once instead of waiting out the slower beat already scheduled.
            live.nextBeat = Math.min(live.nextBeat, now + TrapRules.beatTicks(stage));
            tell(level, lair, live, now);
        }
        if (now >= live.nextBeat) {
            beat(level, lair, live, stage, true);
            live.nextBeat = now + TrapRules.beatTicks(stage);
        }
        // Removed minis are dropped first, so they neither hunt nor hold a slot against maxAlive
        // in release.
        live.minis.removeIf(Entity::isRemoved);
        hunt(level, lair, live, now);

        boolean min = false;
        int f = -1;

        // This only runs while no crack is taken. When every finger is gone the raid turns loose
        // before any wave logic runs.
        if (live.side < 0 && broken(live) == live.cracks.length) {
            loose(level, lair, live, now);
            return;
        }
        if (live.side < 0) {
            // This is pushed forward on every wave tick, so trickling resumes no sooner than 160
            // ticks after a crack is taken.
            live.trickleAt = now + 160; // no trickle while a wave is on
            long into = now - live.waveAt;
            // crowdAt marks which wave has already been counted, so the crowd is measured and
            // logged once per wave. into is negative while waveAt still lies ahead, for example
            // during the 60 ticks after a finger tears.
            if (into >= 0 && live.crowdAt != live.waveAt) {
                live.crowdAt = live.waveAt;
                // The wave is scaled to the players in the raid as it opens.
                live.crowd = party(level, lair, live).size();
                Tremor.LOGGER.info("Lair #{}: wave {} of {}: {} small ones ({} in the raid{})",
                    lair.id, live.wave, live.fingers.size(),
                    RaidRules.minis(live.wave, live.crowd, lair.failed),
                    live.crowd == 1 ? "1 player" : live.crowd + " players",
                    lair.failed > 0 ? ", the lair failed " + lair.failed + " time(s) before" : "");
                status(level, "worldlair: WAVE " + live.wave);
            }
            // The small ones come out one at a time as the wave runs.
            if (RaidRules.release(into, live.wave, live.crowd, lair.failed) >= 0) release(level, lair, live, player, now);
            // Once the wave is over, a crack opens down the finger nearest the player,
            // or an already open crack is taken up again.
            min = RaidRules.over(into, live.wave, live.crowd, lair.failed);
            // nearestFinger gives -1 when no finger suits. The loop below then takes the first
            // crack that is open and not torn, and stops as soon as side is set.
            f = min ? nearestFinger(lair, live, player) : -1;
            if (f >= 0) {
                live.side = f;
                split(level, lair, live, f);
                status(level, "worldlair: CRACK " + live.wave);
            } else if (min) {
                for (int g = 0; g < live.cracks.length && live.side < 0; g++) {
                    if (live.cracks[g].open() && !live.cracks[g].gone()) {
                        live.side = g;
                        status(level, "worldlair: CRACK " + live.wave);
                    }
                }
            }
        } else {
            Grip.Crack crack = live.cracks[live.side];
            if (crack.gone()) {
                live.side = -1;
                // The all-broken check comes before the wave count moves, so no wave is started
                // for a grip that is fully torn.
                if (broken(live) == live.cracks.length) {
                    loose(level, lair, live, now);
                    return;
                }
                live.wave++;
                // The next wave opens 60 ticks, or 3 seconds, after the finger tears.
                live.waveAt = now + 60;
            } else if (!crack.open()) {
                // The crack has closed: it splits open again once its time comes.
                if (now >= live.reopenAt) split(level, lair, live, live.side);
            }
            // While a crack is open, small ones trickle out between waves.
            if (live.side >= 0 && now >= live.trickleAt) {
                // Trickling stops while the raid already holds the surge count of minis. release
                // also applies its own maxAlive cap.
                if (live.minis.size() < RaidRules.surge(live.crowd)) {
                    var mini = release(level, lair, live, player, now);
                    if (mini != null) {
                        mini.mender = false;
                        Tremor.LOGGER.info("Lair #{}: a small one comes out between waves",
                            lair.id);
                    }
                }
                // Every 8 to 12 seconds
                live.trickleAt = now + 160 + level.random.nextInt(81);
            }
        }

        mending(level, lair, live, now);

        // The status bar is refreshed once a second, while a crack is taken or a wave has begun.
        // It is not refreshed during the pause before waveAt.
        if (now % 20 == 0 && (live.side >= 0 || now >= live.waveAt)) {
            status(level, (live.side >= 0 ? "worldlair: CRACK " : "worldlair: WAVE ") + live.wave);
        }
    }

    /**
     * Counts torn fingers: from 0 up to the number of cracks.
     */
    static int broken(Live live) {
        int n = 0;
        for (var crack : live.cracks) n += crack.gone() ? 1 : 0;
        return n;
    }

    /** Set the heart block's beat to the stage if it differs. */
    static void heartBeat(ServerLevel level, WorldLairData.Lair lair, int stage) {
        BlockPos heart = heart(lair);
        BlockState state = level.getBlockState(heart);
        // The block is written only when the heart block is still there and its beat differs, so a
        // steady stage causes no block update each tick.
        if (state.is(TremorBlocks.LAIR_HEART.get()) && state.getValue(LairHeartBlock.BEAT) != stage) {
            level.setBlock(heart, state.setValue(LairHeartBlock.BEAT, stage), Block.UPDATE_CLIENTS);
        }
    }

    /** Loose one socket: the next sleeper still there stirs, and a mini
     *  comes out of it for the player nearest to it. */
    private static MiniTremor release(ServerLevel level, WorldLairData.Lair lair, Live live,
                                      ServerPlayer player, long now) {
        List<SleeperEntity> awake = live.sleepers.stream().filter(s -> !s.isRemoved()).toList();
        // Not more alive at once than the raid allows.
        int owned = live.minis.size();
        if (awake.isEmpty() || owned >= RaidRules.maxAlive(live.crowd, lair.failed)) return null;
        // The sockets take turns.
        SleeperEntity from = awake.get(live.round++ % awake.size());
        from.stir(now);
        // Each small one goes for the player nearest its socket, else for the raid's player.
        ServerPlayer near = nearest(level, lair, live, from.position());
        MiniTremor mini = mini(level, lair, live, from, near != null ? near : player, live.wave);
        // The check reads round after the increment, so every second release is a mender (round 0
        // gives no mender, round 1 gives one). Minis that trickle out between waves have this
        // cleared afterwards.
        if (mini != null) mini.mender = live.round % 2 == 0;
        return mini;
    }

    /**
     * Birth a small one out of a socket. Returns it, or null if the world is
     * peaceful or it could not be created.
     */
    static MiniTremor mini(ServerLevel level, WorldLairData.Lair lair, Live live,
                                  SleeperEntity from, ServerPlayer player, int wave) {
        if (TremorSwitch.peaceful(level)) return null;

        var mini = LairEntities.MINI_TREMOR.get().create(level);
        if (mini == null) return null;
        mini.lair = lair.id;
        // Wave 0 is raised to 1.
        mini.wave = Math.max(1, wave); // never 0
        mini.target = player.getUUID();
        // Out of a knot it starts at the knot, and its sound comes from the knot's start.
        Knot knot = from.index >= 0 ? live.knots[from.index] : null;
        double[] out = new double[]{from.getX(), from.getY(), from.getZ()};
        if (knot == null) {
            mini.moveTo(from.getX(), from.getY(), from.getZ());
        } else {
            mini.moveTo(lair.x + knot.lx, lair.y + knot.ly, lair.z + knot.lz);
            mini.rest = knot.lands();
            double[] start = knot.start();
            out = new double[]{lair.x + start[0], lair.y + start[1], lair.z + start[2]};
        }
        // The mini is added to the world before the raid tracks it.
        level.addFreshEntity(mini);
        live.minis.add(mini);
        level.playSound(null, out[0], out[1], out[2], TremorSounds.PULL.get(),
            SoundSource.HOSTILE, 1.0F, 0.75F);
        return mini;
    }

    /**
     * A raid on a lair failed: the lair counts it, and its next raid is
     * stronger (harsher waves, more fingers in the grip).  The count is
     * saved with the lair.
     */
    static void failed(ServerLevel level, WorldLairData.Lair lair, String why) {
        lair.failed++;
        WorldLairData.get(level).setDirty();
        Tremor.LOGGER.info(String.format(Locale.ROOT,
            "Lair #%d: a raid on it failed (%s): %d time(s) since its heart was last taken; "
                + "its waves now %.2fx, its grip %d finger(s) more",
            lair.id, why, lair.failed,
            RaidRules.strength(lair.failed), RaidRules.moreFingers(lair.failed)));
    }

    /** End the raid: minis down, grip back, heart asleep again. */
    static void fail(ServerLevel level, WorldLairData.Lair lair, Live live, long now, String why) {
        // Minis sink away before the list is cleared. After that the grip is restored and the
        // heart is put back to beat 0.
        for (var mini : live.minis) mini.sinkAway(); // the minis sink away
        live.minis.clear();
        regrip(level, lair, live);
        heartBeat(level, lair, 0);
        live.phase = Phase.ASLEEP;
        live.runner = null;
        live.wave = 0;
        live.side = -1;
        live.stage = 0;
        // The sleeping beat is scheduled from the stage-0 interval.
        live.nextBeat = now + TrapRules.beatTicks(0);
        tell(level, lair, live, now);
        Tremor.LOGGER.info("Lair #{}: the raid fails ({}); it sleeps again", lair.id, why);
        status(level, "worldlair: ASLEEP");
    }

    private static void status(ServerLevel level, String text) {
        // Every player on the server gets the bar, in any dimension and whether or not they are in
        // the raid.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            ScriptStatus.bar(player, text);
        }
    }

    /** Open a crack down finger {@code f}, with a sound at its top. */
    static void split(ServerLevel level, WorldLairData.Lair lair, Live live, int f) {
        live.cracks[f].split();
        // Point 0 is the top of the finger. The last point is its foot, as used by tear and
        // crumble.
        int[] top = live.fingers.get(f).points().get(0);
        BlockPos pos = at(lair, top[0], top[1], top[2]);
        level.playSound(null, pos, TremorSounds.CRACK.get(), SoundSource.HOSTILE, 1.2F, 0.75F);
        Tremor.LOGGER.info("Lair #{}: a crack opens down finger {} of the grip ({} points)",
            lair.id, f + 1, live.cracks[f].points);
    }

    /**
     * Step the cracks every 4 ticks: a struck crack eases once it has gone
     * 60 ticks unstruck, and a running crack shows its next point with
     * crumbs and a sound.
     */
    static void runCracks(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // This does nothing for a lair without a grip and runs on every fourth tick only.
        if (live.cracks == null || now % 4 != 0) return;
        for (int f = 0; f < live.cracks.length; f++) {
            Grip.Crack crack = live.cracks[f];
            // Short-circuit: ease is tried only on a cracked point at least 60 ticks after its
            // last strike. A successful ease restarts that 60-tick wait.
            if (crack.cracked() > 0 && now - live.struckAt[f] >= 60
                && crack.ease()) live.struckAt[f] = now;
            if (crack.run()) {
                show(level, lair, live, f);
                // shown() counts the revealed points, so shown() - 1 is the point just revealed by
                // run().
                int i = crack.shown() - 1;
                int[] p = live.fingers.get(f).points().get(i);
                BlockPos pos = at(lair, p[0], p[1], p[2]);
                crumbs(level, pos, looks(crack.look(i)), 5);
                level.playSound(null, pos, TremorSounds.GRIP_SPLIT.get(),
                    SoundSource.HOSTILE, 0.8F, 0.9F + 0.2F * level.random.nextFloat());
            }
        }
    }

    /** Repaint a finger's cells: a light block where a point glows, cave air
     *  elsewhere, touching only air, grip blocks and dim light blocks. */
    static void show(ServerLevel level, WorldLairData.Lair lair, Live live, int f) {
        List<int[]> cells = live.fingers.get(f).cells();
        int points = live.fingers.get(f).points().size();
        for (int i = 0; i < cells.size(); i++) {
            int[] c = cells.get(i);
            BlockPos pos = at(lair, c[0], c[1], c[2]);
            BlockState here = level.getBlockState(pos);
            // Only the first `points` cells are points and may glow. Every cell past them is
            // painted as cave air.
            int light = i < points ? Grip.light(live.cracks[f].look(i)) : 0;
            BlockState want = light > 0
                ? Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, light)
                : Blocks.CAVE_AIR.defaultBlockState();
            // Only air, grip blocks and light blocks of level 6 or less are overwritten. Any other
            // block in a cell is left as it stands.
            boolean ours = here.isAir() || here.is(TremorBlocks.LAIR_GRIP.get())
                || (here.is(Blocks.LIGHT) && here.getValue(LightBlock.LEVEL) <= 6);
            // No write happens when here already equals want. Plain air is also left as it is
            // rather than swapped for cave air.
            if (ours && here != want && !(light == 0 && here.isAir())) {
                level.setBlock(pos, want, Block.UPDATE_CLIENTS);
            }
        }
    }

    static BlockState looks(int look) {
        return TremorBlocks.LAIR_GRIP.get().defaultBlockState()
            .setValue(LairGripBlock.CRACK, look);
    }

    // ---- the fight against the grip------

    /**
     * A player strikes a block. If it is the lit point of a finger's crack,
     * a good enough pickaxe cracks it, and enough strokes burst it; the last
     * burst tears the finger away. Returns whether the block was such a point.
     */
    static boolean strike(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Dimensions without live lairs yield an empty map.
        for (Live live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
            WorldLairData.Lair lair = live.cracks == null ? null : lair(level, live.id);
            for (int f = 0; lair != null && f < live.cracks.length; f++) {
                Grip.Crack crack = live.cracks[f];
                // Only a ready crack has a lit point: the one at index burst().
                int[] p = crack.ready() ? live.fingers.get(f).points().get(crack.burst()) : null;
                if (p == null || !at(lair, p[0], p[1], p[2]).equals(pos)) continue;
                int strokes = strokes(player.getMainHandItem());
                // Returning true tells the caller that this block was a lit point, even though
                // nothing happened to it.
                if (strokes < 0) {
                    Tremor.LOGGER.info("Lair #{}: {} strikes the lit point of finger {} with {}: only a pickaxe bursts it",
                        lair.id, player.getGameProfile().getName(), f + 1,
                        BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()));
                    return true;
                }
                int was = crack.burst();
                int[] h = live.shape.heartAt;
                // Effects are placed beside the finger as seen from the heart, not at the centre
                // of the struck block.
                double[] at = live.fingers.get(f).side(live.fingers.get(f).pointT(was),
                    new int[]{lair.x + h[0], lair.y + h[1], lair.z + h[2]}, 0);
                // A glancing blow leaves the crack and struckAt untouched, so easing goes on as if
                // the point were not struck.
                if (strokes == 0) {
                    // A pickaxe too weak for diamond ore glances off: no crack.
                    level.playSound(null, at[0], at[1], at[2], SoundEvents.SHIELD_BLOCK,
                        SoundSource.HOSTILE, 0.8F, 0.5F + 0.1F * level.random.nextFloat());
                    level.sendParticles(ParticleTypes.DUST_PLUME, at[0], at[1], at[2],
                        5, 0.06, 0.06, 0.06, 0.02);
                    Tremor.LOGGER.info("Lair #{}: {} strikes point {} of {} of finger {} with {}: it glances off (iron at least cracks it)",
                        lair.id, player.getGameProfile().getName(), was + 1,
                        crack.points, f + 1,
                        BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()));
                    return true;
                }
                boolean gone = crack.strike(strokes);
                live.struckAt[f] = level.getGameTime();
                BlockState lit = looks(2);
                // The same burst index and no tear means the point took the stroke but still
                // stands.
                if (crack.burst() == was && !gone) {
                    // Cracked, not yet burst.
                    level.playSound(null, at[0], at[1], at[2],
                        lit.getSoundType().getHitSound(), SoundSource.HOSTILE,
                        0.9F, 0.7F + 0.05F * crack.cracked());
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, lit),
                        at[0], at[1], at[2], 6, 0.08, 0.08, 0.08, 0.05);
                    Tremor.LOGGER.info("Lair #{}: {} strikes point {} of {} of finger {}: cracked {} of {}",
                        lair.id, player.getGameProfile().getName(), was + 1,
                        crack.points, f + 1, crack.cracked(), 6);
                    return true;
                }
                // The point bursts.
                level.playSound(null, at[0], at[1], at[2],
                    lit.getSoundType().getBreakSound(), SoundSource.HOSTILE, 1.0F, 0.8F);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, lit),
                    at[0], at[1], at[2], 18, 0.15, 0.15, 0.15, 0.08);
                level.playSound(null, pos, TremorSounds.GRIP_BURST.get(),
                    SoundSource.HOSTILE, 1.0F, 0.9F + 0.2F * level.random.nextFloat());
                Tremor.LOGGER.info("Lair #{}: {} strikes point {} of {} of finger {} open",
                    lair.id, player.getGameProfile().getName(), crack.burst(),
                    crack.points, f + 1);
                if (gone) {
                    // The last point: the finger tears away.
                    show(level, lair, live, f);
                    tear(level, lair, live, f, level.getGameTime());
                } else {
                    // Repaint, and a sound at the next point to strike.
                    show(level, lair, live, f);
                    int[] next = live.fingers.get(f).points().get(crack.burst());
                    level.playSound(null, at(lair, next[0], next[1], next[2]),
                        TremorSounds.GRIP_SPLIT.get(), SoundSource.HOSTILE, 0.6F, 1.2F);
                }
                return true;
            }
        }
        return false;
    }

    /** The stroke value of a held tool: -1 = not a pickaxe, 0 = glances off
     *  (it cannot mine diamond ore), 2 = it mines obsidian, 3 = it mines
     *  diamond ore but not obsidian.
     */
    static int strokes(ItemStack held) {
        if (!held.is(ItemTags.PICKAXES)) return -1;
        // Obsidian is tested first because any pickaxe that mines obsidian also mines diamond ore.
        // Swapping the order would give such tools 3.
        if (held.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState())) return 2;
        if (held.isCorrectToolForDrops(Blocks.DIAMOND_ORE.defaultBlockState())) return 3;
        return 0;
    }

    /**
     * A finger breaks away from the heart: crumbs over all its cells, the lair
     * remembers it gone, the finger is repainted, sounds at its foot, and the
     * {@code TENTACLE} trigger fires for everyone in the raid.
     */
    static void tear(ServerLevel level, WorldLairData.Lair lair, Live live, int f, long now) {
        Grip.Finger finger = live.fingers.get(f);
        live.lastGone = f;
        for (int[] c : finger.cells()) {
            crumbs(level, at(lair, c[0], c[1], c[2]), looks(3), 4);
        }
        // The bit masks hold fingers 0 to 31. Java masks int shift counts, so 1 << 32 equals 1 <<
        // 0.
        lair.gone |= 1 << f;
        WorldLairData.get(level).setDirty();
        show(level, lair, live, f);
        int[] last = finger.points().get(finger.points().size() - 1);
        BlockPos foot = at(lair, last[0], last[1], last[2]);
        level.playSound(null, foot, TremorSounds.GRIP_TEAR.get(), SoundSource.HOSTILE, 1.6F, 0.8F);
        level.playSound(null, foot, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 1.0F, 0.7F);
        Tremor.LOGGER.info("Lair #{}: finger {} of the grip breaks away from the heart", lair.id, f + 1);
        // The trigger fires for the players in the raid at the moment of the tear.
        party(level, lair, live).forEach(p -> TremorTriggers.fire(TremorTriggers.TENTACLE, p));
    }

    /** The stone claw of a torn finger crumbles once, dropping its stone at its foot and middle. */
    static void crumble(ServerLevel level, WorldLairData.Lair lair, Live live, int f, String why) {
        // Each finger crumbles at most once, and only after it has torn. The crumbled bit is saved
        // with the lair.
        if ((lair.crumbled >> f & 1) != 0 || !live.cracks[f].gone()) return;
        lair.crumbled |= 1 << f;
        WorldLairData.get(level).setDirty();
        Grip.Finger finger = live.fingers.get(f);
        int[] low = finger.points().get(finger.points().size() - 1);
        // The middle point is size / 2: index 2 for both 4 and 5 points.
        int[] mid = finger.points().get(finger.points().size() / 2);
        BlockPos foot = at(lair, low[0], low[1], low[2]);
        BlockState stone = TremorBlocks.OILED_STONE.get().defaultBlockState();
        level.playSound(null, foot, stone.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1.0F, 0.7F);
        for (BlockPos at : List.of(foot, at(lair, mid[0], mid[1], mid[2]))) {
            Block.dropResources(stone, level, at);
        }
        Tremor.LOGGER.info("Lair #{}: the stone claw of finger {} crumbles ({})", lair.id, f + 1, why);
    }

    /** A torn finger crumbles when the loaded floor under one of its roots or its foot is gone. */
    static void undermined(ServerLevel level, WorldLairData.Lair lair, Live live) {
        for (int f = 0; f < live.fingers.size(); f++) {
            if ((lair.crumbled >> f & 1) != 0 || !live.cracks[f].gone()) continue;
            Grip.Finger finger = live.fingers.get(f);
            List<int[]> standing = new ArrayList<>(finger.roots());
            standing.add(finger.points().get(finger.points().size() - 1));
            for (int[] c : standing) {
                BlockPos under = at(lair, c[0], c[1] - 1, c[2]);
                // Unloaded positions never count as missing floor. Anything without collision,
                // such as air or water, counts as gone.
                if (level.isLoaded(under) && level.getBlockState(under).getCollisionShape(level, under).isEmpty()) {
                    crumble(level, lair, live, f, "the floor under it is gone at " + under.toShortString());
                    // One gap is enough; the finger's remaining roots are not checked.
                    break;
                }
            }
        }
    }

    static void crumbs(ServerLevel level, BlockPos pos, BlockState state, int n) {
        // Offset by 0.5 to centre the burst on the block.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, n, 0.35, 0.35, 0.35, 0.05);
    }

    /**
     * The cosine of 70° is about 0.342.
     */
    static final double SLIDE_VIEW = Math.cos(Math.toRadians(70.0)); // a 70° cone
    static final int SLIDE_SPREAD = 12;
    static final int SLIDE_LEAST = 10;
    static final int SLIDE_MORE = 10;
    static final int SLIDES_MOST = 320;
    static final int SLIDE_HOLD = 6;
    static final int COVERED_TICKS = 110;
    static final int CLENCH_TICKS = 16;
    static final int GLOW = 13;
    static final int FLASH = 15;
    static final int FLASH_TICKS = 6;
    static final String NODE_TAG = "tremor_lair";
}
