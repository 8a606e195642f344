package tremor.awakening;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import tremor.Tremor;
import tremor.sound.TremorSounds;

/**
 * Craters and rifts, dug over time: each column of the shape gives way at its own tick, a few
 * layers a tick from its top down, and rubble falls onto the floor it leaves. A dig stops as soon
 * as its caller no longer wants it.
 */
public final class Craters {

	/**
	 * A dig that has ended: its top, the floor of its middle column (null when it stopped before
	 * it was done) and how many blocks it took.
	 */
	public record Crater(BlockPos top, BlockPos bottom, int blocks) {}

	/** Shows the block breaking at the top of every this many columns, not at each one. */
	static final int SHOW_EVERY = 3;

	/** Block changes reach the clients, with no neighbour updates. */
	private static final int FLAGS = Block.UPDATE_CLIENTS;

	/** One column of a dig: where it lies, what the shape says of it, and how far it has sunk. */
	private static final class Column {
		final int dx;
		final int dz;
		final int delay;
		final int depth;
		final int roof;
		final int rubble;
		/** The next Y to take; Integer.MIN_VALUE until the column has started. */
		int at = Integer.MIN_VALUE;
		/** The first whole block the column lost: what its rubble is made of. */
		BlockState fallen;

		Column(int dx, int dz, CraterRules.Shape shape) {
			this.dx = dx;
			this.dz = dz;
			this.delay = shape.delayAt(dx, dz);
			this.depth = shape.depthAt(dx, dz);
			this.roof = shape.roofAt(dx, dz);
			this.rubble = shape.rubbleAt(dx, dz);
		}
	}

	/** One dig under way. */
	private static final class Dig {
		final ServerLevel level;
		final BlockPos top;
		final CraterRules.Shape shape;
		final String why;
		final BooleanSupplier wanted;
		final Consumer<Crater> done;
		final BiConsumer<BlockPos, BlockState> removed;
		/** Every cut column, by the tick it gives way. */
		final List<Column> columns = new ArrayList<>();
		/** The columns that have started and not yet reached their floor. */
		final List<Column> sinking = new ArrayList<>();
		/** How many of the columns have started. */
		int started;
		/** Game time of the dig's first tick; Long.MIN_VALUE until then. */
		long start = Long.MIN_VALUE;
		int blocks;

		Dig(ServerLevel level, BlockPos top, CraterRules.Shape shape, String why, BooleanSupplier wanted,
				Consumer<Crater> done, BiConsumer<BlockPos, BlockState> removed) {
			this.level = level;
			this.top = top.immutable();
			this.shape = shape;
			this.why = why;
			this.wanted = wanted;
			this.done = done;
			this.removed = removed;
			int reach = shape.reach();
			for (int dz = -reach; dz <= reach; dz++) {
				for (int dx = -reach; dx <= reach; dx++) {
					if (shape.depthAt(dx, dz) > 0) {
						columns.add(new Column(dx, dz, shape));
					}
				}
			}
			// Stable, so columns giving way on the same tick keep their row order.
			columns.sort(Comparator.comparingInt(c -> c.delay));
		}
	}

	private static final List<Dig> DIGS = new ArrayList<>();

	private Craters() {}

	/** Dig a round crater of this radius and depth under the top. */
	public static void dig(ServerLevel level, BlockPos top, String why, int radius, int depth,
			BooleanSupplier stillWanted, Consumer<Crater> done) {
		dig(level, top, why, radius, depth, stillWanted, done, (pos, state) -> {});
	}

	/** Dig a round crater, telling {@code removed} of every block it takes, top down. */
	public static void dig(ServerLevel level, BlockPos top, String why, int radius, int depth,
			BooleanSupplier stillWanted, Consumer<Crater> done, BiConsumer<BlockPos, BlockState> removed) {
		// The seed mixes the top with the world seed, as a rift's does.
		start(new Dig(level, top, new CraterShape(radius, depth, top.asLong() ^ level.getSeed()), why,
				stillWanted, done, removed));
	}

	/** Tear a rift of this shape open under the top. */
	public static void rift(ServerLevel level, BlockPos top, RiftShape shape, String why,
			BooleanSupplier stillWanted, Consumer<Crater> done) {
		start(new Dig(level, top, shape, why, stillWanted, done, (pos, state) -> {}));
	}

	private static void start(Dig dig) {
		DIGS.add(dig);
		dig.level.playSound(null, dig.top, TremorSounds.RUMBLE.get(), SoundSource.BLOCKS, 3.0F, 0.6F);
		Tremor.LOGGER.info("Craters: {} at {} in {} ({}): {} columns give way", dig.shape,
				dig.top.toShortString(), dig.level.dimension().location(), dig.why, dig.columns.size());
	}

	/** The digs under way in a dimension, one line each, or null if there are none. */
	public static String describe(ServerLevel level) {
		StringBuilder text = new StringBuilder();
		for (Dig dig : DIGS) {
			if (dig.level == level) {
				text.append(text.length() == 0 ? "" : "\n").append(String.format(Locale.ROOT,
						"Dig of a %s at %s (%s): %d of %d columns begun, %d blocks taken", dig.shape,
						dig.top.toShortString(), dig.why, dig.started, dig.columns.size(), dig.blocks));
			}
		}
		return text.length() == 0 ? null : text.toString();
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		if (DIGS.isEmpty()) {
			return;
		}
		int budget = CraterRules.BLOCKS_PER_TICK;
		// A copy, because a finished dig's callback may begin another one.
		for (Dig dig : List.copyOf(DIGS)) {
			if (!dig.wanted.getAsBoolean()) {
				DIGS.remove(dig);
				Tremor.LOGGER.info("Craters: the dig at {} ({}) is no longer wanted; it stops after {} blocks",
						dig.top.toShortString(), dig.why, dig.blocks);
				dig.done.accept(new Crater(dig.top, null, dig.blocks));
				continue;
			}
			budget = tick(dig, budget);
			if (dig.started == dig.columns.size() && dig.sinking.isEmpty()) {
				DIGS.remove(dig);
				Tremor.LOGGER.info("Craters: the dig at {} ({}) is done, {} blocks taken",
						dig.top.toShortString(), dig.why, dig.blocks);
				dig.done.accept(new Crater(dig.top, dig.top.below(dig.shape.depthAt(0, 0)), dig.blocks));
			}
		}
	}

	/** One tick of one dig, within what is left of the tick's budget; returns what is left. */
	private static int tick(Dig dig, int budget) {
		ServerLevel level = dig.level;
		long now = level.getGameTime();
		if (dig.start == Long.MIN_VALUE) {
			dig.start = now;
		}
		long elapsed = now - dig.start;
		// Every column whose tick has come starts, before any layer is taken.
		while (dig.started < dig.columns.size() && dig.columns.get(dig.started).delay <= elapsed) {
			Column column = dig.columns.get(dig.started++);
			column.at = ground(level, dig.top, column);
			dig.sinking.add(column);
			// The start is shown at the column's top, at one column in SHOW_EVERY.
			BlockPos surface = dig.top.offset(column.dx, column.at - dig.top.getY(), column.dz);
			BlockState state = level.getBlockState(surface);
			if (dig.started % SHOW_EVERY == 0 && !state.isAir()) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
						surface.getX() + 0.5, surface.getY() + 1.0, surface.getZ() + 0.5, 6, 0.4, 0.1, 0.4, 0.0);
			}
		}
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (var iterator = dig.sinking.iterator(); iterator.hasNext() && budget > 0; ) {
			Column column = iterator.next();
			int floor = dig.top.getY() - column.depth;
			for (int layer = 0; layer < CraterRules.LAYERS_PER_TICK && column.at >= floor; layer++) {
				pos.set(dig.top.getX() + column.dx, column.at, dig.top.getZ() + column.dz);
				BlockState state = level.getBlockState(pos);
				if (CraterRules.takes(level, pos, state)) {
					if (column.fallen == null && state.isCollisionShapeFullBlock(level, pos) && !state.hasBlockEntity()) {
						column.fallen = state;
					}
					level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
					dig.removed.accept(pos.immutable(), state);
					dig.blocks++;
				}
				column.at--;
				budget--;
			}
			if (column.at < floor) {
				rubble(level, dig.top, column, floor);
				iterator.remove();
			}
		}
		return budget;
	}

	/**
	 * The Y a column starts from: the highest block standing within {@link CraterRules#ABOVE} over
	 * the top, or the block under the top; under a roof, that many blocks below the top's ground.
	 */
	private static int ground(ServerLevel level, BlockPos top, Column column) {
		if (column.roof > 0) {
			return top.getY() - 1 - column.roof;
		}
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int y = top.getY() + CraterRules.ABOVE; y >= top.getY(); y--) {
			if (!level.getBlockState(pos.set(top.getX() + column.dx, y, top.getZ() + column.dz)).isAir()) {
				return y;
			}
		}
		return top.getY() - 1;
	}

	/** Lay the column's rubble on its floor, where the floor is open. */
	private static void rubble(ServerLevel level, BlockPos top, Column column, int floor) {
		if (column.rubble <= 0 || column.fallen == null) {
			return;
		}
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int layer = 0; layer < column.rubble; layer++) {
			pos.set(top.getX() + column.dx, floor + layer, top.getZ() + column.dz);
			if (level.getBlockState(pos).isAir()) {
				level.setBlock(pos, column.fallen, FLAGS);
			}
		}
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		// Unfinished digs are dropped without their callbacks: the server and its levels are gone.
		DIGS.clear();
	}
}
