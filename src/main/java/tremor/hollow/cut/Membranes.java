package tremor.hollow.cut;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.block.LairVeinBlock;
import tremor.block.TremorBlocks;
import tremor.network.TremorCutPayload;
import tremor.network.TremorMembranePayload;
import tremor.sound.TremorSounds;

/** The cuttable membranes of flesh. The {@code cut} command lays one ahead of the player across the free space there, {@code cut test <wide> <high>} lays a plain sheet of that size instead, and {@code cut clear} takes them all away. Players near a membrane are told of it through {@link TremorMembranePayload} and cut it through {@link TremorCutPayload}. */
public final class Membranes {
    /** How many blocks ahead of the player a membrane is laid. */
    private static final int AHEAD = 3;
    /** How far the free space may reach to either side of the start before it counts as open. */
    private static final int ASIDE = 3;
    /** How far the free space may reach below the start before it counts as open. */
    private static final int BELOW = 1;
    /** How far the free space may reach above the start before it counts as open. */
    private static final int ABOVE = 4;

    /** How far players are told of a membrane. */
    private static final double TOLD = 64.0;
    /** The farthest a blow may land from the player's eye. */
    private static final double REACH = 7.0;
    /** How often players near a membrane are told of it again, in ticks. */
    private static final int TELL_EVERY = 40;

    private static final class Laid {
        final int id;
        final ServerLevel level;
        final BlockPos corner;
        final boolean alongX; // lying along x, facing +- z
        final int wide, high;
        final long cells; // the membrane's shape, from the corner
        final long born;
        final Membrane flesh;
        final int look;
        boolean untold = true; // still to be told to the players near it
        /** The last blow each player landed on it, as a game time. */
        final Map<UUID, Long> blows = new HashMap<>();

        Laid(int id, ServerLevel level, BlockPos corner, boolean alongX, int wide, int high, long cells,
                Membrane flesh, int look) {
            this.look = look;
            this.id = id;
            this.level = level;
            this.corner = corner;
            this.alongX = alongX;
            this.wide = wide;
            this.high = high;
            this.cells = cells;
            this.flesh = flesh;
            this.born = level.getGameTime();
        }

        /** The world position of a point on the plane, given in sixteenths of a block and kept within it. */
        Vec3 at(float u, float v) {
            // U and v come in sixteenths and are clamped to the sheet, so u 40 is 2.5 blocks
            // along. The + 0.5 puts the plane mid-block in depth.
            double along = Math.max(0, Math.min(this.wide, u / 16f));
            double up = Math.max(0, Math.min(this.high, v / 16f));
            return this.alongX
                    ? new Vec3(this.corner.getX() + along, this.corner.getY() + up, this.corner.getZ() + 0.5)
                    : new Vec3(this.corner.getX() + 0.5, this.corner.getY() + up, this.corner.getZ() + along);
        }

        float now() {
            return this.level.getGameTime() - this.born;
        }
    }

    private static final List<Laid> LAID = new ArrayList<>();
    private static int ids;

    private Membranes() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Flat passes look 0 and old passes 16, which sets bit 0x10.
        var sized = Commands.argument("high", IntegerArgumentType.integer(1, 8))
                .then(Commands.literal("flat").executes(c -> test(c, 0)))
                .then(Commands.literal("old").executes(c -> test(c, 16)));
        return Commands.literal("cut")
                .executes(ctx -> lay(ctx, 0, null))
                .then(Commands.literal("test")
                        .then(Commands.argument("wide", IntegerArgumentType.integer(1, 8)).then(sized)))
                .then(Commands.argument("look", IntegerArgumentType.integer(1, 2))
                        .executes(ctx -> lay(ctx, IntegerArgumentType.getInteger(ctx, "look") - 1, null))
                        .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(ctx -> lay(ctx, IntegerArgumentType.getInteger(ctx, "look") - 1,
                                        LongArgumentType.getLong(ctx, "seed")))))
                .then(Commands.literal("clear").executes(Membranes::clear));
    }

    /** A cell a membrane can hang in: free of collision and of any fluid. */
    private static boolean free(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    private static int lay(CommandContext<CommandSourceStack> ctx, int look, Long asked)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        Direction through = player.getDirection();
        // The start is counted from the block the player stands in.
        BlockPos start = player.blockPosition().relative(through, Membranes.AHEAD);

        clearNear(level, start);
        Laid laid = lay(level, start, through, look, asked);
        if (laid == null) {
            ctx.getSource().sendFailure(Component.literal("No room for a membrane ahead"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "A membrane of flesh %d wide and %d high at %s across %s (look %d)", laid.wide, laid.high,
                laid.corner.toShortString(), through.getAxis().getName(), look + 1)), false);
        return 1;
    }

    /** Takes away any membrane whose corner is within eight blocks of the start, so laying again does not stack them. */
    private static void clearNear(ServerLevel level, BlockPos start) {
        for (var it = LAID.iterator(); it.hasNext();) {
            Laid old = it.next();
            // Only the corner is measured, and it must be strictly less than 8 blocks from the
            // start.
            if (old.level == level && old.corner.closerThan(start, 8)) {
                it.remove();
                tell(old, true);
            }
        }
    }

    /** Lays a plain sheet of the given size over the free cells ahead, centred across the facing; wide and high run along and up from its near corner. */
    private static int test(CommandContext<CommandSourceStack> ctx, int look) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        Direction through = player.getDirection();
        Direction aside = through.getClockWise();
        int wide = IntegerArgumentType.getInteger(ctx, "wide");
        int high = IntegerArgumentType.getInteger(ctx, "high");
        // This centres the sheet: a width of 5 shifts 2 cells back, and a width of 4 shifts 1, so
        // even widths lean clockwise.
        BlockPos start = player.blockPosition().relative(through, Membranes.AHEAD)
                .relative(aside, -((wide - 1) / 2));

        clearNear(level, start);
        Set<BlockPos> section = new HashSet<>();
        for (int x = 0; x < wide; x++) {
            for (int y = 0; y < high; y++) {
                BlockPos at = start.relative(aside, x).above(y);
                if (free(level, at)) {
                    section.add(at);
                }
            }
        }
        // The test never takes a seed, so one is always minted.
        Laid laid = section.isEmpty() ? null : laid(level, section, start, through, look, null);
        if (laid == null) {
            ctx.getSource().sendFailure(Component.literal("No room for a membrane ahead"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "A membrane of flesh %d wide and %d high at %s across %s, %s; cut it with a sword or an axe",
                laid.wide, laid.high, laid.corner.toShortString(), through.getAxis().getName(),
                look == 16 ? "the old look (slabs a texel square)" : "the look now (a flat sheet)")), false);
        return 1;
    }

    /** Lays a membrane of flesh in the first look across the free space at start; a {@code null} asked seed mints one. Returns the id, or {@code -1} for no room. */
    public static int lay(ServerLevel level, BlockPos start, Direction through, Long asked) {
        // Callers from outside always get the first look.
        Laid laid = lay(level, start, through, 0, asked);
        return laid == null ? -1 : laid.id;
    }

    /** Takes one away, telling the players near it that it is gone. */
    public static void remove(int id) {
        for (var it = LAID.iterator(); it.hasNext();) {
            Laid laid = it.next();
            if (laid.id == id) {
                it.remove();
                tell(laid, true);
            }
        }
    }

    /** Whether the membrane an id names has been torn open. An unknown id reads as torn. */
    public static boolean torn(int id) {
        for (Laid laid : LAID) {
            if (laid.id == id) {
                // Tear time stays positive infinity while the membrane is whole.
                return laid.flesh.tornAt() != Float.POSITIVE_INFINITY;
            }
        }
        // A removed or unknown membrane reads as torn, so a caller waiting for a tear is not left
        // waiting.
        return true;
    }

    private static Laid lay(ServerLevel level, BlockPos start, Direction through, int look, Long asked) {
        Direction aside = through.getClockWise(); // east west<->north south
        // The cell ahead at foot level may be taken, so the cell one higher is tried once.
        if (!Membranes.free(level, start)) {
            start = start.above();
        }

        // flood the free cells in the plane across the facing; reaching past ASIDE to either side,
        // BELOW below or ABOVE above the start means the space is open
        Set<BlockPos> section = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // If neither the start nor the cell above it is free, the flood is skipped and the plain
        // sheet below is tried from the start.
        boolean open = !Membranes.free(level, start); // no free cell to start from
        if (!open) {
            section.add(start);
            queue.add(start);
        }
        while (!queue.isEmpty() && !open) {
            BlockPos at = queue.poll();
            for (Direction d : new Direction[] { aside, aside.getOpposite(), Direction.UP, Direction.DOWN }) {
                BlockPos next = at.relative(d);
                // Cells enter the section when queued, so each is queued at most once.
                if (!Membranes.free(level, next) || section.contains(next)) {
                    continue;
                }
                // Aside is horizontal, so one of its steps is zero and the other is plus or minus
                // 1. This is the signed distance along the plane.
                int across = (next.getX() - start.getX()) * aside.getStepX()
                        + (next.getZ() - start.getZ()) * aside.getStepZ();
                int up = next.getY() - start.getY();
                // Leaving the box means the free space is not enclosed near the start, and the
                // whole flood is dropped.
                if (Math.abs(across) > Membranes.ASIDE || up < -Membranes.BELOW || up > Membranes.ABOVE) {
                    // not closed within reach
                    open = true;
                    break;
                }
                section.add(next);
                queue.add(next);
            }
        }
        if (open) {
            // the space is open: a plain sheet two wide and three high over the free cells instead
            section.clear();
            // The fallback sheet runs from the start toward the clockwise side and upward, and
            // keeps only free cells.
            for (int x = 0; x < 2; x++) {
                for (int y = 0; y < 3; y++) {
                    BlockPos at = start.relative(aside, x).above(y);
                    if (Membranes.free(level, at)) {
                        section.add(at);
                    }
                }
            }
        }
        // An empty section yields null, which becomes the failure message or -1.
        return section.isEmpty() ? null : laid(level, section, start, through, look, asked);
    }

    /** Lays a membrane over a free section across the facing, its seed the asked one or minted from the corner and the id. */
    private static Laid laid(ServerLevel level, Set<BlockPos> section, BlockPos start, Direction through, int look,
            Long asked) {
        // Facing north or south, the plane lies along x.
        boolean alongX = through.getAxis() == Direction.Axis.Z;
        int minA = Integer.MAX_VALUE, maxA = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (BlockPos at : section) {
            int a = alongX ? at.getX() : at.getZ();
            minA = Math.min(minA, a);
            maxA = Math.max(maxA, a);
            minY = Math.min(minY, at.getY());
            maxY = Math.max(maxY, at.getY());
        }
        int wide = maxA - minA + 1, high = maxY - minY + 1;
        // The flood moves only aside and up or down, so every cell shares the start's depth
        // coordinate and the corner takes it from there.
        BlockPos corner = alongX ? new BlockPos(minA, minY, start.getZ()) : new BlockPos(start.getX(), minY, minA);

        long cells = 0;
        for (BlockPos at : section) { // bit along + up * wide
            // Shift binds looser than addition, so this sets bit (along + up * wide). Along 2 and
            // up 1 on a sheet 3 wide gives bit 5. The flood keeps a sheet within 7 by 6 and the
            // test within 8 by 8, so every index stays within the long's 64 bits.
            cells |= 1L << (alongX ? at.getX() : at.getZ()) - minA + (at.getY() - minY) * wide;
        }
        // Ids start at 1 and are never reset, not even by clear or a stop, so -1 and ids of
        // removed membranes never name a new one.
        int id = ++Membranes.ids;
        // An asked seed is used unchanged. A minted one mixes in the id as well as the corner, so
        // two membranes laid at the same corner still differ.
        long seed = asked != null ? asked : (corner.asLong() ^ 0x5deece66dL) * -7046029254386353131L + id * -4658895280553007687L;
        Laid laid = new Laid(id, level, corner, alongX, wide, high, cells,
                new Membrane(wide, high, cells, seed, look & ~0x10), look);
        Membranes.LAID.add(laid);
        tell(laid, false);
        Tremor.LOGGER.info("Membrane {}: {} by {} at {} along {}, look {}{}, seed {}", id, wide, high,
                corner.toShortString(), alongX ? "x" : "z", (look & ~0x10) + 1,
                (look & 0x10) != 0 ? " (the old sheet of slabs)" : "", seed);
        return laid;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) {
        int count = Membranes.LAID.size();
        // Each membrane is told gone before the list is emptied.
        Membranes.LAID.forEach(laid -> tell(laid, true));
        Membranes.LAID.clear();
        ctx.getSource().sendSuccess(() -> Component.literal(
                count + " membrane" + (count == 1 ? "" : "s") + " taken away"), false);
        return count;
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || Membranes.LAID.isEmpty()) {
            return;
        }
        long time = level.getGameTime();
        for (Laid laid : Membranes.LAID) {
            // A membrane whose corner is unloaded neither ticks nor is told.
            if (laid.level != level || !level.isLoaded(laid.corner)) {
                continue;
            }
            Membrane.Did did = laid.flesh.tick(laid.now());
            if (did == Membrane.Did.TORN) {
                torn(laid);
            } else if (did == Membrane.Did.WEAVE) {
                // the mending is heard where the weave's tip is
                float[] tip = laid.flesh.tip(laid.now());
                // The tip can be null, and then no sound is played.
                if (tip != null) {
                    Vec3 at = laid.at(tip[0], tip[1]);
                    sound(laid, at, TremorSounds.GRIP_MEND.get(), 0.7F, 0.8F + 0.2F * level.random.nextFloat());
                }
            }
            // Adding the id staggers membranes across the period. Id 3 is told again at game times
            // 37, 77, 117 and so on.
            if (laid.untold || (time + laid.id) % TELL_EVERY == 0) {
                tell(laid, false);
            }
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // Nothing is told here; the list is only emptied.
        LAID.clear();
    }

    /** Tells the players within {@link #TOLD} of a membrane its place, size, seed and look, when it was laid and torn, its dent, and its cuts with when they were made and mend; {@code gone} tells them it was taken away. */
    private static void tell(Laid laid, boolean gone) {
        // This is cleared first, so a tell made from the tick loop is not repeated on the next
        // tick.
        laid.untold = false;
        Membrane m = laid.flesh;
        int[] cuts = m.cuts();
        float[] cutAts = new float[cuts.length];
        float[] healAts = new float[cuts.length];
        for (int k = 0; k < cuts.length; k++) {
            cutAts[k] = m.cutAt(cuts[k]);
            healAts[k] = m.healAt(cuts[k]);
        }
        // measured from its middle, not its corner
        Vec3 middle = laid.at(m.w / 2f, m.h / 2f);
        PacketDistributor.sendToPlayersNear(laid.level, null, middle.x, middle.y, middle.z, TOLD,
                new TremorMembranePayload(laid.id, gone, laid.corner, laid.alongX, laid.wide, laid.high,
                        laid.cells, m.seed, laid.look, laid.born, m.tornAt(),
                        m.dentU(), m.dentV(), m.dentAt(), m.dentPush(), cuts, cutAts, healAts));
    }

    /** A player's blow at a membrane, sent by the client: a living, non-spectating player's blow, not too soon after their last and within {@link #REACH} of their eye, is dealt to the flesh with the held item and the swing's strength. */
    public static void onCut(Player sender, TremorCutPayload cut) {
        // Non-finite u or v must stop here, since Math.max and Math.min pass NaN straight through
        // and at() would yield a NaN position.
        if (!(sender instanceof ServerPlayer player) || player.isSpectator() || !player.isAlive()
                || !Float.isFinite(cut.u()) || !Float.isFinite(cut.v())) {
            return;
        }
        Laid laid = null;
        for (Laid l : LAID) {
            // There is no break here. Ids are unique, so at most one membrane matches, and it must
            // be in the player's own level.
            if (l.id == cut.id() && l.level == player.level()) {
                laid = l;
            }
        }
        if (laid == null) {
            return;
        }
        long time = laid.level.getGameTime();
        if (Membrane.tooSoon(laid.blows.get(player.getUUID()), time)) {
            return;
        }
        // The blow is recorded before the reach check, so a blow out of reach still counts toward
        // the wait for the next one.
        laid.blows.put(player.getUUID(), time);
        // within reach of the eye
        Vec3 at = laid.at(cut.u(), cut.v());
        // Squared distances are compared, against 49.
        if (player.getEyePosition().distanceToSqr(at) > Membranes.REACH * Membranes.REACH) {
            return;
        }

        // the held item and the swing's strength decide what the blow does
        ItemStack held = player.getMainHandItem();
        boolean axe = held.is(ItemTags.AXES);
        boolean blade = axe || held.is(ItemTags.SWORDS);
        // The strength must be read before the reset below, which starts the next swing from zero.
        float strength = player.getAttackStrengthScale(0.5F); // read before the swing is reset
        player.resetAttackStrengthTicker();

        // which side of the plane the player stands on
        double side = laid.alongX ? at.z - player.getZ() : at.x - player.getX();
        Membrane.Did did = laid.flesh.hit(cut.u(), cut.v(), blade, axe, strength, side >= 0 ? 1 : -1, laid.now());
        Tremor.LOGGER.info("Membrane {}: a blow at {} {} with {} at {} of its swing: {}", laid.id,
                String.format(Locale.ROOT, "%.1f", cut.u()), String.format(Locale.ROOT, "%.1f", cut.v()),
                held.getItem(), String.format(Locale.ROOT, "%.2f", strength), did);
        if (did == Membrane.Did.DENT) {
            sound(laid, at, SoundEvents.SCULK_BLOCK_HIT, 0.9F, blade ? 0.8F : 0.6F);
            if (blade) {
                sound(laid, at, SoundEvents.PLAYER_ATTACK_WEAK, 0.5F, 0.8F);
            }
        } else if (did == Membrane.Did.CUT) {
            // the swing's sound and the flesh splitting, louder for a stronger swing
            sound(laid, at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5F, 1.2F);
            sound(laid, at, TremorSounds.GRIP_SPLIT.get(), 0.5F + 0.3F * strength,
                    0.9F + 0.3F * laid.level.random.nextFloat());
            // chips thrown where the weave's tip will be four ticks on, or at the blow if it has none
            float[] tip = laid.flesh.tip(laid.now() + 4);
            Membranes.chips(laid, tip == null ? at : laid.at(tip[0], tip[1]), 6);
        }
        // Any blow that did something is told to nearby players on the next level tick.
        laid.untold |= did != Membrane.Did.NOTHING;
    }

    private static void torn(Laid laid) {
        Vec3 middle = laid.at(laid.flesh.w / 2f, laid.flesh.h / 2f);
        sound(laid, middle, TremorSounds.GRIP_TEAR.get(), 1.4F, 0.9F);
        Membranes.chips(laid, middle, 24);
        laid.untold = true;
        Tremor.LOGGER.info("Membrane {}: torn open {} ticks after it was laid", laid.id, laid.flesh.tornAt());
    }

    private static void sound(Laid laid, Vec3 at, SoundEvent sound, float volume, float pitch) {
        laid.level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** Chips of lair vein at pulse 1 thrown at a point, spread wide for many and tight for few, flat in the membrane's plane. */
    private static void chips(Laid laid, Vec3 at, int count) {
        // More than 8 chips are spread wide; fewer are kept tight.
        double spread = count > 8 ? 0.45 : 0.06;
        laid.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        TremorBlocks.LAIR_VEIN.get().defaultBlockState().setValue(LairVeinBlock.PULSE, 1)),
                at.x, at.y, at.z, count, laid.alongX ? spread : 0.05, spread, laid.alongX ? 0.05 : spread, 0.03);
    }
}
