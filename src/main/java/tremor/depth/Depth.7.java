package tremor.depth;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.command.ScriptStatus;
import tremor.core.depth.DepthBar;
import tremor.core.depth.DepthLook;
import tremor.core.depth.DepthSight;
import tremor.core.depth.DepthTunnels;
import tremor.item.TremorItems;
import tremor.item.UvLampItem;

public final class Depth {
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("tremor", "depth"));

    enum Phase {ENTERING, INSIDE, ENDING}

    /** Running plays. */
    private static final Map<Integer, Event> events = new LinkedHashMap<>();

    /** Look flags toggled by command. */
    private static int lookFlags;

    private static boolean inBeam(final ServerPlayer player, final Vec3 at, final double reach) {
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        return DepthSight.inBeam(new double[]{eye.x, eye.y, eye.z},
                new double[]{look.x, look.y, look.z}, new double[]{at.x, at.y, at.z}, reach);
    }

    /** The beam holds back stains that are close to spreading and freshens the trail marks it touches. */
    private static void sear(final Event e, final ServerPlayer player, final long now) {
        final int window = 24;
        // Only stains due within the next 24 ticks are held back. Ones already due, or further off
        // than the window, are left alone.
        for (final Map.Entry<BlockPos, Long> due : e.stainDue.entrySet()) {
            final BlockPos b = due.getKey();
            if (due.getValue() <= now || due.getValue() >= now + window || !inBeamBlock(player, b)) {
                continue;
            }
            // Each call pushes the stain back two ticks, but never past now + 24, so steady light
            // keeps a stain pending without ever cancelling it.
            due.setValue(Math.min(due.getValue() + 2, now + window));
        }
        for (final Map.Entry<BlockPos, Long> mark : e.trails.entrySet()) {
            if (inBeamBlock(player, mark.getKey())) {
                // A mark's tick is raised by two per call and capped at now. A mark seen long
                // enough reads as set this tick, and it never points into the future.
                mark.setValue(Math.min(mark.getValue() + 2, now));
            }
        }
    }

    /** Cranking fills the charge, ultraviolet drains it, and the lamp items show it. */
    private static void charge(final Event e, final ServerPlayer player) {
        final boolean was = e.m.cranking;
        e.m.cranking = cranking(player);
        if (e.m.cranking != was) {
            Tremor.LOGGER.info("depth: cranking {}", e.m.cranking ? "on" : "off");
        }
        final boolean uvWas = e.m.uv;
        // Ultraviolet needs the key held, no cranking, some charge and the lamp in the main hand,
        // so it is never on while cranking.
        e.m.uv = e.m.uvKey && !e.m.cranking && e.m.charge > 0 && lampInHand(player);
        if (e.m.cranking) {
            // Filling runs slower than draining by the act's crank factor. For example, with
            // crank() 3 and charge() 2, a call adds 0.05 / 6 ≈ 0.0083, while ultraviolet drains
            // 0.025.
            e.m.charge = Math.min(1, e.m.charge + 0.05 / (e.act.crank() * e.act.charge()));
        } else if (e.m.uv) {
            e.m.charge -= 0.05 / e.act.charge();
            // Charge is clamped at zero and the light drops out. The crank hint shows only if it
            // has not been shown before.
            if (e.m.charge <= 0) {
                e.m.charge = 0;
                e.m.uv = false;
                crankHint(e, player, false);
            }
        }
        if (e.m.uv != uvWas) {
            Tremor.LOGGER.info("depth: the lantern on {}", e.m.uv ? "ultraviolet" : "light");
        }
        // Shown once, when the player first carries the lamp.
        if (!e.m.uvHinted && hasLamp(player)) {
            e.m.uvHinted = true;
            player.displayClientMessage(Component.translatable("tremor.depth.uv_hint",
                    Component.keybind("key.attack")), true);
        }
        // Keep each lamp item's stored charge in step with the play's charge.
        for (final ItemStack stack : player.getInventory().items) {
            // && binds tighter than ||. A lamp stack is rewritten when it is off by more than
            // 0.015, or when the play sits exactly at 0 or 1 and the stack is not there yet. Small
            // drifts are not written every call, but empty and full always land exactly.
            if (stack.is(TremorItems.UV_LAMP.get()) && Math.abs(UvLampItem.charge(stack) - e.m.charge) > 0.015
                    || stack.is(TremorItems.UV_LAMP.get()) && (e.m.charge == 0 || e.m.charge == 1)
                    && UvLampItem.charge(stack) != (float) e.m.charge) {
                UvLampItem.charge(stack, (float) e.m.charge);
            }
        }
    }

    /** Shows the crank hint once, or again when asked. */
    private static void crankHint(final Event e, final ServerPlayer player, final boolean again) {
        if (e.m.crankHinted && !again) {
            return;
        }
        e.m.crankHinted = true;
        player.displayClientMessage(Component.translatable("tremor.depth.crank_hint",
                Component.keybind("key.use")), true);
    }

    /** Whether the player is holding the lamp out and winding it. */
    public static boolean cranking(final Player player) {
        return player.isUsingItem() && player.getUseItem().is(TremorItems.UV_LAMP.get());
    }

    /** Whether the player carries the ultraviolet lamp at all. */
    public static boolean hasLamp(final Player player) {
        return player.getInventory().contains(new ItemStack(TremorItems.UV_LAMP.get()));
    }

    /** Whether the ultraviolet lamp is in the main hand. */
    public static boolean lampInHand(final Player player) {
        return player.getMainHandItem().is(TremorItems.UV_LAMP.get());
    }

    /** Whether the player holds the plain lamp in either hand. */
    static boolean holdsPlainLamp(final Player player) {
        return player.getMainHandItem().is(TremorItems.LAMP.get())
                || player.getOffhandItem().is(TremorItems.LAMP.get());
    }

    /** Floats a plain lamp in front of the player unless they already have one. */
    private static void floatLamp(final Event e, final ServerPlayer player,
                                  final ServerLevel level, final Vec3 eye) {
        if (player.getInventory().contains(new ItemStack(TremorItems.LAMP.get()))
                || e.m.floating.stream().anyMatch(i -> !i.isRemoved() && i.getItem().is(TremorItems.LAMP.get()))) {
            Tremor.LOGGER.info("depth: the player has the plain lamp already, none floated");
            return;
        }
        final Vec3 look = player.getLookAngle();
        // When the look is almost straight up or down, the horizontal part is near zero and +Z is
        // used instead.
        Vec3 flat = new Vec3(look.x, 0, look.z).lengthSqr() < 1e-4 ? new Vec3(0, 0, 1)
                : new Vec3(look.x, 0, look.z).normalize();
        if (e.direct) {
            // In direct plays the lamp goes a quarter turn from the play's facing, not along the
            // look.
            flat = new Vec3(-e.facing[1], 0, e.facing[0]);
        }
        // The farthest free spot, from 4.5 blocks out stepping back toward the eye.
        Vec3 at = eye;
        // If none of 4.5, 4.0 … 1.0 blocks out, 0.3 below the eye, is free of collision, the lamp
        // appears at the eye.
        for (double d = 4.5; d >= 1.0; d -= 0.5) {
            final Vec3 p = eye.add(flat.scale(d)).add(0, -0.3, 0);
            if (level.getBlockState(BlockPos.containing(p))
                    .getCollisionShape(level, BlockPos.containing(p)).isEmpty()) {
                at = p;
                break;
            }
        }
        final ItemEntity item = new ItemEntity(level, at.x, at.y, at.z,
                new ItemStack(TremorItems.LAMP.get()), 0, 0, 0);
        item.setPickUpDelay(10);
        floating(e, item);
        level.addFreshEntity(item);
        Tremor.LOGGER.info("depth: the lamp floats at {} {} {}",
                String.format(Locale.ROOT, "%.1f", at.x), String.format(Locale.ROOT, "%.1f", at.y),
                String.format(Locale.ROOT, "%.1f", at.z));
    }

    /** Tags an item as the play's lamp and keeps it afloat. */
    private static void floating(final Event e, final ItemEntity item) {
        item.setNoGravity(true);
        item.setUnlimitedLifetime();
        item.addTag("tremor_depth_lamp");
        // The run tag ties the entity to this play, so onEntityJoin can drop it once the play is
        // gone.
        item.addTag(e.runTag);
        e.m.floating.add(item);
    }

    /** Each floating plain lamp asks for full light at its spot. */
    private static void floatingLampLights(final Event e, final ServerLevel level,
                                           final Map<BlockPos, Integer> wanted) {
        // Removed lamps and lamps in another level are pruned here, before they are read.
        e.m.floating.removeIf(i -> i.isRemoved() || i.level() != level);
        for (final ItemEntity item : e.m.floating) {
            if (!item.getItem().is(TremorItems.LAMP.get())) {
                continue;
            }
            // The light cell is taken 0.2 above the item, and max keeps the stronger of two
            // requests for one cell.
            final BlockPos pos = BlockPos.containing(item.position().add(0, 0.2, 0));
            if (!e.keep.contains(pos)) {
                wanted.merge(pos, 15, Math::max);
            }
        }
    }

    /** Stops the floating items' vertical motion and damps their drift. */
    private static void holdFloating(final Event e) {
        for (final ItemEntity item : e.m.floating) {
            final Vec3 v = item.getDeltaMovement();
            // Vertical motion is zeroed and horizontal motion halved on every call, so drift dies
            // out quickly.
            item.setDeltaMovement(v.x * 0.5, 0, v.z * 0.5);
        }
    }

    /** Blocks in the Depth drop nothing. */
    public static void onBlockDrops(final BlockDropsEvent drops) {
        if (drops.getLevel().dimension() == KEY) {
            // Drops are cancelled in the Depth even when empty. Only non-empty ones are logged.
            if (!drops.getDrops().isEmpty()) {
                Tremor.LOGGER.info("depth: {} at {} dropped nothing", drops.getState(), drops.getPos());
            }
            drops.setCanceled(true);
        }
    }

    public static void onItemToss(final ItemTossEvent toss) {
        final ItemStack stack = toss.getEntity().getItem();
        final Event e = of(toss.getPlayer().getUUID());
        if (e == null || !(stack.is(TremorItems.LAMP.get()) || stack.is(TremorItems.UV_LAMP.get()))) {
            return;
        }
        floating(e, toss.getEntity());
    }

    /** Drops lamp entities of ended runs and loose light items that would appear in the Depth. */
    public static void onEntityJoin(final EntityJoinLevelEvent join) {
        final Set<String> tags = join.getEntity().getTags();
        if (!join.getLevel().isClientSide() && tags.contains("tremor_depth_lamp")
                && events.values().stream().noneMatch(e -> tags.contains(e.runTag))) {
            join.setCanceled(true);
        } else if (!join.getLevel().isClientSide() && join.getLevel().dimension() == KEY
                && join.getEntity() instanceof ItemEntity item && item.getOwner() == null) {
            final ItemStack stack = item.getItem();
            // In the Depth, ownerless lanterns, barrels and glow lichen never appear. Lamps are
            // refused only while no play is running.
            if (stack.is(Blocks.LANTERN.asItem()) || stack.is(Blocks.BARREL.asItem())
                    || stack.is(Blocks.GLOW_LICHEN.asItem())
                    || (events.isEmpty() && (stack.is(TremorItems.LAMP.get()) || stack.is(TremorItems.UV_LAMP.get())))) {
                join.setCanceled(true);
            }
        }
    }

    /** Skips the opening of a play, unless it has already run for 75 seconds. */
    public static void onSkip(final Player player) {
        final Event e = of(player.getUUID());
        if (e != null && e.phase == Phase.INSIDE && e.play && !e.direct && e.skipAt == 0L
                && player instanceof ServerPlayer sp) {
            final long now = sp.level().getGameTime();
            // 75 seconds is 1500 ticks of game time from the play's start. skipAt staying non-zero
            // allows only one skip per play.
            if ((now - e.start) / 20.0 >= 75.0) {
                return;
            }
            e.skipAt = now;
            blackout(sp, true, 12);
            Tremor.LOGGER.info("depth: {} skips the first frame at {} s", sp.getGameProfile().getName(),
                    String.format(Locale.ROOT, "%.1f", (now - e.start) / 20.0));
        }
    }

    public static void onUvKey(final Player player, final boolean held) {
        final Event e = of(player.getUUID());
        if (e != null && e.playing && e.phase == Phase.INSIDE && player instanceof ServerPlayer sp) {
            setUvKey(e, sp, held);
        }
    }

    /** Pressing the key with an almost empty lamp repeats the crank hint. */
    private static void setUvKey(final Event e, final ServerPlayer player, final boolean held) {
        // The hint repeats only on the press edge, when the key was up before, with under 0.05
        // charge.
        if (held && !e.m.uvKey && e.m.charge < 0.05 && lampInHand(player)) {
            crankHint(e, player, true);
        }
        e.m.uvKey = held;
    }

    private static void status(final ServerPlayer player, final String part) {
        ScriptStatus.bar(player, "depth: " + part);
    }

    private static int lookFlag(final CommandContext<CommandSourceStack> ctx, final int flag, final boolean on,
                                final String said) throws CommandSyntaxException {
        // The flags are static, so they apply to every play, not only the caller's.
        lookFlags = on ? lookFlags | flag : lookFlags & ~flag;
        final ServerPlayer player = ctx.getSource().getPlayerOrException();
        final Event ev = of(player.getUUID());
        if (ev != null) {
            // Sends the changed flags at once if the caller is in a play.
            send(ev, player);
        }
        ctx.getSource().sendSuccess(() -> Component.literal("The Depth: " + said), false);
        return 1;
    }

    private static int uvCommand(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ServerPlayer player = ctx.getSource().getPlayerOrException();
        final Event e = of(player.getUUID());
        if (e != null && e.playing && e.phase == Phase.INSIDE) {
            setUvKey(e, player, !e.m.uvKey);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Not in the Depth's play"));
        return 0;
    }

    /** Now and then the roof over a cell ahead of the player cracks, and water drains somewhere above. */
    private static void seep(final Event e, final ServerPlayer player, final ServerLevel level, final Vec3 centre) {
        final long now = level.getGameTime();
        final RandomSource random = level.getRandom();
        // A negative seepAt means nothing is scheduled yet. The first seep comes 20 to 69 ticks
        // out, the first drain 86 to 345.
        if (e.seepAt < 0L) {
            e.seepAt = now + 20L + random.nextInt(50);
            e.drainAt = now + 86L + random.nextInt(260);
        }
        final List<int[]> way = e.tunnels().way();
        if (now >= e.seepAt) {
            // A seepAt of exactly 0 marks a called seep. It takes the cell two ahead with no
            // random offset.
            final boolean called = e.seepAt == 0L;
            e.seepAt = now + 100L + random.nextInt(100);
            // -1 means the player is more than two cells from the way, and no seep is tried.
            final int me = along(e, e.cells(centre));
            for (int tries = 0; me >= 0 && tries < 8; tries++) {
                // The candidate is two to five cells ahead, clamped to the last way cell.
                final int[] c = way.get(Math.min(way.size() - 1, me + 2 + (called ? 0 : random.nextInt(4))));
                // This needs a kind-0 cell with a kind-1 cell directly above, whose block is the
                // one that cracks.
                if (e.tunnels().kind(c[0], c[1], c[2]) == 0 && e.tunnels().kind(c[0], c[1] + 1, c[2]) == 1) {
                    e.seep = c;
                    e.seepFrom = now;
                    e.seeps++;
                    final BlockPos roof = e.cell(c[0], c[1] + 1, c[2]);
                    Tremor.LOGGER.info("depth: the roof seeps at {} {} {}, cell {} of the way, the player at {}",
                            roof.getX(), roof.getY(), roof.getZ(), way.indexOf(c), me);
                    level.playSound(null, roof, SoundEvents.DEEPSLATE_HIT, SoundSource.BLOCKS, 0.35F, 0.55F);
                    break;
                }
            }
        }
        if (e.seep != null && now - e.seepFrom <= 60L) {
            final long age = now - e.seepFrom;
            final int[] c = e.seep;
            // Crack stages grow over the first twelve ticks, with a breaker id cycling through four values.
            if (age <= 12L && age % 3L == 0L) {
                // The id changes with each seep, so a new crack does not take over the stages of
                // the one before.
                level.destroyBlockProgress(-6220032 - e.seeps % 4, e.cell(c[0], c[1] + 1, c[2]), 2 + (int) age / 3);
            }
        }
        if (now >= e.drainAt) {
            e.drainAt = now + 260L + random.nextInt(260);
            // The drain is heard 14 blocks above the player, every 260 to 519 ticks.
            level.playSound(null, player.getX(), player.getY() + 14.0, player.getZ(),
                    SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.AMBIENT, 1.6F,
                    0.5F + 0.06F * random.nextFloat());
        }
    }

    /** Index of the way cell nearest to the given cell coordinates, or -1 if none is within two cells. */
    private static int along(final Event e, final double[] c) {
        final List<int[]> way = e.tunnels().way();
        int best = -1;
        // 4.0 is a squared distance, so only cells within two cells of the point count. Distances
        // are taken to cell centres.
        double bestD = 4.0;
        for (int i = 0; i < way.size(); i++) {
            final int[] w = way.get(i);
            final double d = Math.pow(w[0] + 0.5 - c[0], 2.0) + Math.pow(w[1] + 0.5 - c[1], 2.0)
                    + Math.pow(w[2] + 0.5 - c[2], 2.0);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Key of the nearest fitting tunnel cell around the player's centre, or Long.MIN_VALUE. */
    private static long target(final Event e, final ServerPlayer player) {
        final Map<Long, Integer> cells = e.tunnels().cells();
        final Vec3 centre = player.position().add(0.0, player.getBbHeight() / 2.0F, 0.0);
        final double[] c = e.cells(centre);
        long best = Long.MIN_VALUE;
        double bestD = Double.MAX_VALUE;
        // Searches the 3×3×3 cells around the one holding the player's centre. A tie keeps the
        // first cell found.
        for (int da = -1; da <= 1; da++) {
            for (int db = -1; db <= 1; db++) {
                for (int dk = -1; dk <= 1; dk++) {
                    final int a = (int) Math.floor(c[0]) + da;
                    final int b = (int) Math.floor(c[1]) + db;
                    final int k = (int) Math.floor(c[2]) + dk;
                    final long key = DepthTunnels.key(a, b, k);
                    // Cells missing from the map read as -1 and never fit.
                    final int kind = cells.getOrDefault(key, -1);
                    if (kind == 0 || kind == 2 || kind == 3 || kind == 8) {
                        final double d = Math.pow(a + 0.5 - c[0], 2.0) + Math.pow(b + 0.5 - c[1], 2.0)
                                + Math.pow(k + 0.5 - c[2], 2.0);
                        if (d < bestD) {
                            bestD = d;
                            best = key;
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Moves the oil's blocks to its current body, restoring what it leaves and scheduling stains around new cells. */
    private static void oil(final Event e, final ServerLevel level) {
        final Set<BlockPos> now = new HashSet<>();
        for (final Long l : bodyCells(e)) {
            final long c = l;
            now.add(e.cell(c));
        }
        for (final BlockPos pos : e.body) {
            if (!now.contains(pos)) {
                // getOrDefault evaluates its second argument first, so the cell's under entry is
                // removed even when shut supplies the block. A cell with neither entry becomes
                // water.
                final BlockState was = e.shut.getOrDefault(pos, e.under.remove(pos));
                place(level, pos, was == null ? Blocks.WATER.defaultBlockState() : was);
            }
        }
        final BlockState oil = TremorBlocks.OIL.get().defaultBlockState();
        for (final BlockPos pos : now) {
            if (e.body.contains(pos)) {
                continue;
            }
            final BlockState here = level.getBlockState(pos);
            // This is what the cell turns back into when the oil leaves. Light blocks noted in
            // airLights go back to air. Rock, water and this play's own light blocks become water.
            // Air, lanterns and other light blocks are kept as found.
            e.under.put(pos,
                    e.m.airLights.remove(pos) ? Blocks.AIR.defaultBlockState()
                    : !here.isAir() && !here.is(Blocks.LANTERN) && (!here.is(Blocks.LIGHT) || ownLight(here))
                    ? Blocks.WATER.defaultBlockState() : here);
            place(level, pos, oil);
            if (!here.isAir() && here.getFluidState().isEmpty() && !here.is(Blocks.LIGHT)) {
                Tremor.LOGGER.info("depth: the oil comes through the rock at {} {} {}",
                        pos.getX(), pos.getY(), pos.getZ());
            }
            e.built.add(pos);
            for (final Direction d : Direction.values()) {
                final BlockPos b = pos.relative(d);
                // Each of the six neighbours of a new cell gets a stain 20 × (0.4 + stainDelay)
                // ticks out. For example, a stainDelay of 1.0 gives 28 ticks.
                schedule(e, level, b,
                        level.getGameTime()
                        + Math.round(20.0 * (0.4 + DepthLook.stainDelay(b.getX(), b.getY(), b.getZ(), e.seed))));
            }
        }
        // The body is swapped only after the restore and placement passes, since both compare
        // against the old body.
        e.body.clear();
        e.body.addAll(now);
        if (e.oil != null) {
            veins(e, level);
        }
        stainDue(e, level);
        final long black = e.oil == null ? Long.MIN_VALUE : e.oil.blackening();
        if (black != Long.MIN_VALUE) {
            // The cell the oil is blackening is stained at once, not scheduled.
            stain(e, level, e.cell(black));
        }
    }

    /** Cells of the oil's body and of every filled hunt bar. */
    private static List<Long> bodyCells(final Event e) {
        final List<Long> out = new ArrayList<>();
        if (e.oil != null) {
            out.addAll(e.oil.body());
        }
        if (e.oilHunt != null) {
            for (final DepthBar bar : e.oilHunt.bars()) {
                out.addAll(bar.filled());
            }
        }
        return out;
    }

    /** Stains every position whose time has come. */
    private static void stainDue(final Event e, final ServerLevel level) {
        // Due entries are removed through the iterator while walking the map.
        final Iterator<Map.Entry<BlockPos, Long>> it = e.stainDue.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<BlockPos, Long> due = it.next();
            if (due.getValue() <= level.getGameTime()) {
                stain(e, level, due.getKey());
                it.remove();
            }
        }
    }

    private static boolean vein(final Event e, final ServerLevel level, final BlockPos b, final long at) {
        // putIfAbsent keeps the tick a mark was first set. The position is copied with immutable()
        // because a mutable BlockPos could change after it is stored.
        e.trails.putIfAbsent(b.immutable(), level.getGameTime());
        return false;
    }

    /** Packed position and tick pairs near a point; trail marks carry their tick negated. */
    private static long[] stainPairs(final Event e, final BlockPos near, final double reach) {
        final List<Long> pairs = new ArrayList<>();
        for (final Map.Entry<BlockPos, Long> due : e.stainDue.entrySet()) {
            // Stains fill at most 400 pairs (800 longs). Trail marks can then bring the array up
            // to 1200 longs, so at least 200 trail pairs always fit.
            if (pairs.size() < 800 && due.getKey().distSqr(near) < reach * reach) {
                pairs.add(due.getKey().asLong());
                pairs.add(due.getValue());
            }
        }
        for (final Map.Entry<BlockPos, Long> mark : e.trails.entrySet()) {
            if (pairs.size() < 1200 && mark.getKey().distSqr(near) < reach * reach) {
                pairs.add(mark.getKey().asLong());
                // Negation is the only thing telling a trail mark apart from a stain due tick.
                pairs.add(-mark.getValue());
            }
        }
        return pairs.stream().mapToLong(Long::longValue).toArray();
    }

    private record Wall(BlockPos left, int[] right, int width, int height, long start, Set<BlockPos> set) {}
}
