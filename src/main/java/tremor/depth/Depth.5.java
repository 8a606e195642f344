package tremor.depth;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.config.Difficulty;
import tremor.core.depth.DepthAct;
import tremor.core.depth.DepthBar;
import tremor.core.depth.DepthLook;
import tremor.core.depth.DepthOilHunt;
import tremor.core.depth.DepthThings;
import tremor.core.depth.DepthTunnels;
import tremor.core.math.SeedMix;
import tremor.entity.Belly;
import tremor.sound.TrialCues;
import tremor.wasteland.BellyEnding;

public final class Depth {

    enum Phase {
        ENTERING,
        INSIDE,
        ENDING
    }

    private static final Block[] WALL =
            {Blocks.COBBLED_DEEPSLATE, Blocks.DEEPSLATE, Blocks.BLACKSTONE};

    /**
     * Puts the player's kept things into barrels along the tunnels, 27 to a barrel,
     * newest first, and remembers which kept item went into which slot.
     */
    private static void things(Event e, ServerLevel level) {
        List<Belly.KeptItem> kept = Belly.thingsOf(level.getServer(), e.m.player);
        List<int[]> cells = DepthThings.cells(e.tunnels(), DepthThings.barrels(kept.size()));
        for (int n = 0; n < cells.size(); n++) {
            int[] c = cells.get(n);
            /* The barrel faces its room. */
            int[] in = DepthTunnels.toWorld(e.facing, c[3], 0, 0);
            BlockPos front = e.cell(c[0], c[1], c[2]);
            place(level, front, Blocks.BARREL.defaultBlockState()
                    .setValue(BarrelBlock.FACING, Direction.getNearest(in[0], in[1], in[2])));
            // Recorded as built even when no barrel entity turns up.
            e.built.add(front);
            // Without a barrel entity nothing goes into thingsAt, so keepThings never reads this
            // cell back.
            if (!(level.getBlockEntity(front) instanceof BarrelBlockEntity barrel)) continue;
            Belly.KeptItem[] slots = new Belly.KeptItem[27];
            for (int i = 0; i < slots.length; i++) {
                // Kept items fill newest first. With 30 kept, barrel 0 slot 0 takes index 29 and
                // slot 26 takes index 3. Barrel 1 then takes 2, 1 and 0, and its slots 3 to 26
                // stay null.
                int idx = kept.size() - 1 - (n * slots.length + i);
                if (idx < 0) break;
                barrel.setItem(i, kept.get(idx).stack().copy());
                slots[i] = kept.get(idx);
            }
            e.m.thingsAt.put(front, slots);
            Tremor.LOGGER.info("depth: a barrel of the player's own things at {} {} {}",
                    front.getX(), front.getY(), front.getZ());
        }
    }

    /**
     * Reads the barrels back: a kept item no longer in its slot is forgotten, and
     * whatever now sits in a changed slot, unless it is the trial's own, is kept anew.
     */
    private static void keepThings(Event e, ServerLevel level) {
        List<ItemStack> kept = new ArrayList<>();
        int lost = 0;
        for (Map.Entry<BlockPos, Belly.KeptItem[]> entry : e.m.thingsAt.entrySet()) {
            // A barrel that is gone or no longer a container reads as empty in every slot, so all
            // its kept items are forgotten.
            Container barrel = level.getBlockEntity(entry.getKey()) instanceof Container c ? c : null;
            for (int i = 0; i < entry.getValue().length; i++) {
                ItemStack now = barrel == null ? ItemStack.EMPTY : barrel.getItem(i);
                Belly.KeptItem was = entry.getValue()[i];
                // An untouched slot keeps its item. ItemStack.matches needs the same item, count
                // and components.
                if (was != null && ItemStack.matches(now, was.stack())) continue;
                if (was != null) {
                    Belly.forget(level.getServer(), was);
                    lost++;
                }
                // An emptied slot can add an empty stack here; the log counts only non-empty ones.
                if (!TrialRules.own(now)) kept.add(now);
            }
        }
        if (!e.m.thingsAt.isEmpty()) {
            Belly.keepThings(level.getServer(), e.m.player, kept);
            Tremor.LOGGER.info("depth: the things' barrels put away: {} stacks taken out or changed, {} kept anew",
                    lost, kept.stream().filter(s -> !s.isEmpty()).count());
        }
        // Cleared so that a second call finds nothing to read back.
        e.m.thingsAt.clear();
    }

    /** Sets a block without neighbour updates and drops any pending fluid ticks there. */
    private static void place(ServerLevel level, BlockPos pos, BlockState state) {
        // Flag 18 is 2 (send to clients) plus 16 (skip neighbour shape updates). Without 1, no
        // neighbour block updates fire.
        level.setBlock(pos, state, 18);
        level.getFluidTicks().clearArea(new BoundingBox(pos));
    }

    /** A lantern on the barrel and waterlogged glow lichen on cells 11 and 12 of the way. */
    private static void roomLights(Event e, ServerLevel level, int[] bc) {
        BlockPos onBarrel = e.cell(bc[0], bc[1] + 1, bc[2]);
        if (level.getBlockState(onBarrel).isAir()) {
            place(level, onBarrel, Blocks.LANTERN.defaultBlockState());
            e.built.add(onBarrel);
        }
        Random rnd = new Random(SeedMix.of(e.seed, 1164519L));
        List<int[]> way = e.tunnels().way();
        // The way must hold at least 13 cells.
        for (int i = 11; i <= 12; i++) {
            int[] w = way.get(i);
            BlockPos pos = e.cell(w[0], w[1], w[2]);
            BlockState lichen = Blocks.GLOW_LICHEN.defaultBlockState()
                    .setValue(BlockStateProperties.WATERLOGGED, true);
            boolean any = false;
            for (Direction d : Direction.values()) {
                BlockPos rock = pos.relative(d);
                /* Lichen only on sturdy faces, each with a chance. */
                if (level.getBlockState(rock).isFaceSturdy(level, rock, d.getOpposite()) && rnd.nextDouble() < 0.6) {
                    lichen = lichen.setValue(MultifaceBlock.getFaceProperty(d), true);
                    any = true;
                }
            }
            // A lichen state with no face is never placed, so the cell is left as it is.
            if (any) {
                place(level, pos, lichen);
                e.built.add(pos);
            }
        }
    }

    /** One tick in the tunnels: getting out, the collapse, the oil's hunt and its logs. */
    private static void tunnels(Event e, ServerPlayer player, ServerLevel level) {
        long now = level.getGameTime();
        // Seconds since entering, at 20 ticks a second: 50 ticks give 2.5 s.
        double t = (now - e.inTunnels) / 20.0;
        Vec3 centre = player.position().add(0.0, player.getBbHeight() / 2.0F, 0.0);
        // A negative time means "not yet". out, leftPool, collapse and leftRoom are each set only
        // once.
        if (e.out < 0L) {
            double[] eye = e.cells(player.getEyePosition());
            if (e.tunnels().inCaveAir(eye[0], eye[1], eye[2])) {
                e.out = now;
                BellyEnding.prepare(player, e.run);
                shaft(e, player);
                Tremor.LOGGER.info("depth: the head out in the cave {} s into the tunnels, the oil's head {}",
                        String.format(Locale.ROOT, "%.1f", t),
                        e.oil == null ? "not yet out" : "at cell " + along(e, e.oil.headPosition()) + " of the way");
            }
        }
        if (e.out < 0L) {
            seep(e, player, level, centre);
        }
        // The pool counts as left only after getting out, when the player is out of water and
        // standing on ground.
        if (e.out >= 0L && e.leftPool < 0L && !player.isInWater() && player.onGround()) {
            e.leftPool = now;
        }
        /* The collapse starts 24 ticks after leaving the pool, or 80 ticks after getting out. */
        if (e.out >= 0L && e.collapse < 0L && (e.leftPool >= 0L && now - e.leftPool >= 24.0 || now - e.out >= 80.0)) {
            startCollapse(e, level, t);
        }
        // Sealed three seconds (60 ticks) after the collapse starts. From then on the oil never
        // sets off and the hunt is not ticked.
        boolean sealed = e.collapse >= 0L && (now - e.collapse) / 20.0 >= 3.0;
        if (e.collapse >= 0L) {
            collapse(e, player, level);
            // The collapse can end the inside phase, and then nothing after it runs this tick.
            if (e.phase != Phase.INSIDE) {
                return;
            }
        }
        int[] pockets = e.tunnels().pockets();
        int me = along(e, e.cells(centre));
        int it = e.oil == null ? -1 : along(e, e.oil.headPosition());
        if (me > 11 && e.leftRoom < 0L) {
            e.leftRoom = now;
            Tremor.LOGGER.info("depth: the player leaves the lamp room at {} s (its dark is through at {} s)",
                    String.format(Locale.ROOT, "%.2f", t), e.act.room());
        }
        for (int n = 0; n < pockets.length; n++) {
            // One bit per pocket in a long, so this needs at most 64 pockets. The player counts as
            // gone from a pocket two cells past its way cell.
            if (me > pockets[n] + 1 && (e.leftPocket & 1L << n) == 0L) {
                e.leftPocket |= 1L << n;
                Tremor.LOGGER.info("depth: the player leaves pocket {} (cell {}) at {} s",
                        n + 1, pockets[n], String.format(Locale.ROOT, "%.2f", t));
            }
            // it is -1 while the oil is not out, so no pocket is reached before then.
            if (it >= pockets[n] && (e.oilPocket & 1L << n) == 0L) {
                e.oilPocket |= 1L << n;
                Tremor.LOGGER.info("depth: the oil reaches pocket {} (cell {}) at {} s",
                        n + 1, pockets[n], String.format(Locale.ROOT, "%.2f", t));
            }
        }
        /* Once a second: where everything is. */
        if ((now - e.inTunnels) % 20L == 0L) {
            Tremor.LOGGER.info("depth: {} s, the player at cell {} of the way, air {}, the oil at {}{}",
                    String.format(Locale.ROOT, "%.0f", t),
                    along(e, e.cells(centre)), player.getAirSupply(),
                    e.oil == null ? "the hole, not yet out"
                    : along(e, e.oil.headPosition()) + String.format(Locale.ROOT, " (%.1f behind%s)",
                    e.oilHunt.behind(), e.oilHunt.lurking() ? ", lurking" : "")
                    + e.oilHunt.bars().stream().filter(b -> b.awake())
                    .map(b -> String.format(Locale.ROOT, "; bar %d front %.1f%s", b.crossing().at(),
                    b.front(), b.lit() ? " lit" : "")).reduce("", String::concat),
                    (e.m.uv ? ", ultraviolet" + (e.m.held ? " on it" : "") : "") + String.format(Locale.ROOT,
                    ", charge %.2f, the oil's word %.1f of %.1f kB", e.m.charge,
                    e.oilWord[1] * 8L / 1024.0, e.oilWord[0] * 8L / 1024.0));
            // Reset after each log line, so each line shows only the last second's totals.
            e.oilWord[1] = 0L;
            e.oilWord[0] = 0L;
        }
        if (e.oilHunt == null) {
            e.oilHunt = new DepthOilHunt(e.tunnels(), e.act,
                    DepthAct.pace(Difficulty.current().gameLevel(level.getDifficulty().getId())));
        }
        // Staining is scheduled only on the first tick in the tunnels.
        if (e.inTunnels == now) {
            roomDark(e, level);
        }
        shutMouth(e, player, level, now);
        blow(e, level, now);
        // The oil sets off at most once, and never once sealed.
        if (e.oilHunt.setsOff(t, me) && !sealed && e.oil == null) {
            e.oilHunt.setOff();
            e.oil = e.oilHunt.oil();
            Tremor.LOGGER.info("depth: the oil sets off from the hole");
        }
        if (!sealed) {
            double[] c = e.cells(centre);
            Vec3 eye = player.getEyePosition();
            boolean oilLit = false;
            boolean oilPush = false;
            // Cleared each tick. The last lit bar wins, and the oil's head is used only when no
            // bar is lit.
            e.searAt = Long.MIN_VALUE;
            if (e.oil != null) {
                Vec3 head = e.world(e.oil.headPosition());
                oilLit = e.m.uv && lit(player, level, head, 11.5);
                oilPush = eye.distanceTo(head) < 10.0;
            }
            List<DepthBar> bars = e.oilHunt.bars();
            boolean[] barLit = new boolean[bars.size()];
            boolean[] barPush = new boolean[bars.size()];
            for (int n = 0; n < bars.size(); n++) {
                long front = bars.get(n).frontCell();
                // A bar with no front keeps barLit and barPush false.
                if (front != Long.MIN_VALUE) {
                    Vec3 at = Vec3.atCenterOf(e.cell(front));
                    barLit[n] = false;
                    /* A bar is lit when any of its filled cells is. */
                    for (long cell : bars.get(n).filled()) {
                        barLit[n] |= e.m.uv && lit(player, level, Vec3.atCenterOf(e.cell(cell)), 11.5);
                    }
                    barPush[n] = eye.distanceTo(at) < 10.0;
                    // Sight logging is gated on bar n's barLogged bit, and runs when the bar is
                    // lit or on every fourth tick.
                    if (e.m.uv && bars.get(n).awake() && (e.barLogged & 1L << n) == 0L
                            && (barLit[n] || e.ticks % 4 == 0)) {
                        logBarSight(e, player, bars.get(n), n, barLit[n]);
                    }
                    if (barLit[n]) {
                        e.searAt = e.cell(front).asLong();
                    }
                }
            }
            int along = along(e, c);
            int pocket = pocketOf(e, player);
            // 0.05 s is one tick. A position off the way is passed in as -1000.
            DepthOilHunt.Caught caught = e.oilHunt.tick(0.05,
                    new DepthOilHunt.Input(target(e, player), c, along < 0 ? -1000 : along, pocket, oilLit, oilPush,
                    barLit, barPush));
            TrialCues.bars(level, bars, cell -> Vec3.atCenterOf(e.cell(cell)));
            e.m.held = e.oil != null && e.oil.lit();
            if (e.m.held && e.searAt == Long.MIN_VALUE) {
                e.searAt = BlockPos.containing(e.world(e.oil.headPosition())).asLong();
            }
            if (e.m.uv) {
                sear(e, player, now);
            }
            oil(e, level);
            creep(e, level, pocket);
            if (caught != DepthOilHunt.Caught.NONE) {
                Tremor.LOGGER.info("depth: {} caught the player {} s into the tunnels at cell {} of the way; the pursuer behind least {} mean {}",
                        caught == DepthOilHunt.Caught.BAR ? "an oil barring a crossing" : "the oil",
                        String.format(Locale.ROOT, "%.1f", t), along,
                        String.format(Locale.ROOT, "%.1f", e.oilHunt.least()),
                        String.format(Locale.ROOT, "%.1f", e.oilHunt.mean()));
                e.m.barred = caught == DepthOilHunt.Caught.BAR;
                finish(e, player, level, "The oil took you", "CAUGHT");
                return;
            }
        }
    }

    private static void shutMouth(Event e, ServerPlayer player, ServerLevel level, long now) {
        int n = e.shut.size();
        // At most two cells are shut, k = 0 then k = 1, in order; n is how many are already shut.
        if (n >= 2) return;
        double[] cell = e.cells(player.position().add(0.0, player.getBbHeight() / 2.0F, 0.0));
        /* Only once the player is past the cell being shut. */
        if (cell[2] - player.getBbWidth() / 2.0F < n + 1.05) return;
        BlockPos pos = e.cell(0, 0, n);
        // floorMod keeps the index in range for a negative mix. The wall block is fixed by the
        // seed and n.
        BlockState wall = WALL[(int) Math.floorMod(
                SeedMix.of(e.seed, 21511 + n), (long) WALL.length)].defaultBlockState();
        e.shut.put(pos, wall);
        e.built.add(pos);
        boolean buried = e.body.contains(pos);
        if (buried) {
            /* Inside the body the wall is only remembered, not placed now. */
            e.under.put(pos, wall);
        } else {
            place(level, pos, wall);
            // Event 2001 plays the block-break sound and particles for the wall's state.
            level.levelEvent(2001, pos, Block.getId(wall));
            if (n == 0) TrialCues.holeShut(level, pos);
            Vec3 dust = Vec3.atCenterOf(pos);
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, wall),
                    dust.x, dust.y + 0.4, dust.z, 6, 0.3, 0.1, 0.3, 0.0);
        }
        Tremor.LOGGER.info("depth: the hole's mouth shuts behind the player, cell {} of {}",
                n + 1, 2);
        /* The creature goes with the first shut cell. */
        if (n == 0 && e.hunt != null) {
            e.hunt = null;
            sendHunt(e, player);
            Tremor.LOGGER.info("depth: the huge creature is taken away");
        }
    }

    /**
     * Dust falling from the roof near the hole over the first 36 ticks in the
     * tunnels, fading out. Deterministic in the seed and the tick.
     */
    private static void blow(Event e, ServerLevel level, long now) {
        int age = (int) (now - e.inTunnels);
        if (age < 0 || age >= 36) return;
        Random rnd = new Random(SeedMix.of(SeedMix.of(e.seed, 31L), now));
        if (age == 1) TrialCues.wallBlow(level, Vec3.atCenterOf(e.cell(0, 0, -1)));
        double gone = 1.0 - age / 36.0;
        // Puffs fade with age. At age 0 there are 6 or 7, at age 18 (gone 0.5) always 2, and near
        // age 35 at most 1.
        int puffs = (int) Math.round((age < 4 ? 6 : 3) * gone + rnd.nextDouble());
        for (int n = 0; n < puffs; n++) {
            /* The first four cells along the straight, the rest across the room's roof. */
            int cell = rnd.nextInt(7);
            int a = cell < 4 ? 0 : rnd.nextInt(3) - 1;
            int b = cell < 4 ? 0 : 2;
            BlockPos host = e.cell(a, b + 1, cell);
            BlockState face = level.getBlockState(host);
            // Only a solid, dry roof block sheds dust. A skipped puff has still used up its random
            // draws.
            if (face.isAir() || !face.getFluidState().isEmpty()) continue;
            Vec3 c = Vec3.atCenterOf(e.cell(a, b, cell));
            double px = c.x + rnd.nextDouble() - 0.5;
            double py = c.y + 0.45;
            double pz = c.z + rnd.nextDouble() - 0.5;
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, face),
                    px, py, pz, 1 + rnd.nextInt(4), 0.25, 0.02, 0.25, 0.0);
            if (rnd.nextDouble() < 0.5 * gone) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, face),
                        px, py, pz, 2 + rnd.nextInt(5), 0.15, 0.02, 0.15, 0.02);
            }
        }
    }

    /**
     * The lantern room going dark: the rock around the room and the start of the
     * way is scheduled to stain, later the farther it lies from the room's start.
     */
    private static void roomDark(Event e, ServerLevel level) {
        DepthTunnels t = e.tunnels();
        long now = level.getGameTime();
        double rad = 8.0;
        for (long key : t.cells().keySet()) {
            int a = DepthTunnels.a(key), b = DepthTunnels.b(key), k = DepthTunnels.k(key);
            // The deck is the room plus the first four cells of the straight, k 0 to 3.
            boolean onDeck = t.inRoom(a, b, k) || (a == 0 && b == 0 && k < 4);
            if (!onDeck) continue;
            for (int[] d : DepthTunnels.NEIGHBOURS) {
                int x = a + d[0];
                int y = b + d[1];
                int z = k + d[2];
                if (t.kind(x, y, z) != 1) continue;
                // Rock before k = 3 never stains.
                if (z < 3) continue;
                BlockPos pos = e.cell(x, y, z);
                // ride is z - 3, so k = 3 starts at 0. For example, x = 1, y = 1, z = 6 gives
                // across 3 + 0.4 + 0.3 = 3.7 and frac 0.4625. frac caps at 1 from across 8 on.
                double ride = (double) ((z - 4) + 1);
                double across = ride + 0.4 * Math.abs(x) + 0.3 * Math.max(0, y);
                double frac = Math.min(1.0, across / rad);
                double dark = e.act.room() * frac * 0.9
                        + 0.6 * DepthLook.stainDelay(pos.getX(), pos.getY(), pos.getZ(), e.seed);
                // The delay never drops below 0.4 s (8 ticks), even with dark at 0.
                schedule(e, level, pos, now + Math.round(20 * (0.4 + dark)));
            }
        }
    }

    /** The pocket the player's head is in, or -1; measured at eye level. */
    private static int pocketOf(Event e, ServerPlayer player) {
        double[] c = e.cells(player.getEyePosition());
        int k = e.tunnels().kind((int) Math.floor(c[0]), (int) Math.floor(c[1]), (int) Math.floor(c[2]));
        // Only cells of kind 2 or 3 count as pocket space.
        if (k != 2 && k != 3) return -1;
        int best = -1;
        double score = Double.MAX_VALUE;
        for (int i = 0; i < e.tunnels().pockets().length; i++) {
            double[] p = e.tunnels().pocketAir(i);
            double d = Math.pow(p[0] - c[0], 2) + Math.pow(p[1] - c[1], 2) + Math.pow(p[2] - c[2], 2);
            // Strict less-than gives ties to the lower pocket index. With no pockets the result
            // stays -1.
            if (d < score) {
                score = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * While the oil lurks and the player is in a pocket, stains creep from the
     * pocket's foot along the way ahead, reaching farther the longer it lasts.
     */
    private static void creep(Event e, ServerLevel level, int pocket) {
        climb(e, level, pocket);
        if (!e.oilHunt.lurking() || pocket < 0) {
            // Leaving the pocket, or the oil no longer lurking, starts the reach over from one
            // cell.
            e.lurkFor = 0.0;
            return;
        }
        e.lurkFor += 0.05;
        // Reach grows only on every fifth game tick, while lurkFor counts every tick.
        if (level.getGameTime() % 5L != 0L) return;
        int[] foot = e.tunnels().way().get(e.tunnels().pockets()[pocket]);
        List<Long> ahead = new ArrayList<>(
                e.oil.ahead(DepthTunnels.key(foot[0], foot[1], foot[2])));
        /* The cell above the pocket's foot as well. */
        ahead.add(DepthTunnels.key(foot[0], foot[1] + 1, foot[2]));
        /* One more cell every second and a half of lurking. */
        int reach = Math.min(ahead.size(), 1 + (int) (e.lurkFor / 1.5));
        for (int i = 0; i < reach; i++) {
            BlockPos p = e.cell(ahead.get(i).longValue());
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                // Positions already due keep their earlier time.
                if (!e.stainDue.containsKey(q)) {
                    schedule(e, level, q, level.getGameTime() + Math.round(20
                            * (0.4 + DepthLook.stainDelay(q.getX(), q.getY(), q.getZ(), e.seed))));
                }
            }
        }
    }

}
