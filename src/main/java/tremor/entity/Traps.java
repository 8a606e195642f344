package tremor.entity;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.Tremor;
import tremor.advancement.TremorTriggers;
import tremor.awakening.Carry;
import tremor.awakening.Craters;
import tremor.awakening.RiftShape;
import tremor.block.NodeBlock;
import tremor.block.NodeBlockEntity;
import tremor.block.TremorBlocks;
import tremor.config.TremorConfig;
import tremor.core.behavior.Stage;
import tremor.core.behavior.TrapRules;
import tremor.hearing.VibrationListener;
import tremor.sound.TremorSounds;

/**
 * Thumper-and-node traps: striking a thumper over a node pulls in a nearby
 * tremor, and a node that bursts lets its tremors out again.
 */
public final class Traps {
	// Loudness of a thumper strike.
	static final double LOUDNESS = 18;
	// Pull length in ticks, and the speed cap of a tremor being pulled.
	static final int PULL_TICKS = 50;
	static final double PULL_SPEED = 0.6;
	// How far from the node a tremor is pressed: the horizontal reach, the
	// factor on the tremor's side spread, and the vertical reach.
	static final double PRESS_REACH = 2.5;
	static final double PRESS_SIDES = 1.2;
	static final double PRESS_HEIGHT = 4.0;
	// Tries to place a released tremor clear of a rift, and the clearance in blocks.
	static final int OUT_TRIES = 24, OUT_CLEAR = 2;
	// Where released tremors come out: the base distance, the random extra, and the
	// ticks between successive tremors growing in.
	static final double OUT_NEAR = 3.0;
	static final double OUT_MORE = 3.0;
	static final int OUT_LAG = 5;
	// How often a carried node hums as a vibration, and as a sound.
	static final int HUM_TICKS = 40, HUM_SOUND_TICKS = 160;
	// Players this close to a catch get the trap advancement.
	static final double CATCH_SEEN = 48;

	// Tremors being pulled into a node, with the tick their pull started.
	private static final Map<TremorRuntime, Long> PULLED = new HashMap<>();

	static boolean pulled(TremorRuntime t) { return PULLED.containsKey(t); }

	private Traps() {}

	/**
	 * A thumper was struck: it lures tremors, and with a node below it the
	 * closest tremor in reach is pulled in, torn, or breaks the thumper.
	 */
	public static void struck(ServerLevel level, BlockPos thumper) {
		BlockPos cradle = thumper.below();
		// The lure happens even when traps are off or no node lies below.
		VibrationListener.lure(level, cradle, "thumper", LOUDNESS, "thumper");
		if (!TremorConfig.COMMON.trap.get() || !(level.getBlockEntity(cradle) instanceof NodeBlockEntity node))
			return;
		TremorRuntime t = pressed(level, cradle);
		if (t == null)
			return;
		TremorEntity tremor = t.entity();
		long now = level.getGameTime();
		// A police tremor is called off its parent before the strike.
		TremorRuntime stick = Police.parent(t);
		if (stick != null)
			Joining.callOff(t);
		TrapRules.Strike strike = TrapRules.strike(tremor.mass());
		switch (strike) {
			case PULL -> {
				pull(t, cradle, now);
				caught(level, cradle, node);
			}
			case TEAR -> {
				// The node tears one tremor off; the rest stays out and is no longer calm.
				tremor.setMass(tremor.mass() - 1);
				tremor.easeMass(tremor.shownMass(), tremor.mass(), now);
				tremor.calmSince = -1;
				Tremor.LOGGER.info("The node at {} tears a tremor off tremor #{}, now of mass {}",
						cradle.toShortString(), tremor.instance(), tremor.mass());
				caught(level, cradle, node);
			}
			case BREAK -> {
				// Too big for the node: the thumper breaks.
				Tremor.LOGGER.info("Tremor #{} of mass {} does not fit into the node at {}: the thumper breaks",
						tremor.instance(), tremor.mass(), cradle.toShortString());
				// The item is taken from the block state before destroyBlock turns it to air.
				// Destroying without drops leaves Belly.keep as the only place the thumper goes.
				ItemStack thumperItem = new ItemStack(level.getBlockState(thumper).getBlock());
				level.destroyBlock(thumper, false);
				Belly.keep(level, thumperItem, null);
			}
		}
		// A caught police tremor is lost to its parent, unless the thumper broke.
		if (stick != null && strike != TrapRules.Strike.BREAK)
			caughtPolice(t, stick, now);
	}

	private static void caughtPolice(TremorRuntime police, TremorRuntime stick, long now) {
		// Parent 0 marks the tremor as no longer police, which freePolice relies on.
		police.entity().setParent(0);
		TremorEntity boss = stick.entity();
		if (boss == null)
			return;
		// The parent loses one for its police but never drops below mass 1: a parent of mass 1
		// stays at 1.
		boss.setMass(Math.max(1, boss.mass() - 1));
		boss.easeMass(boss.shownMass(), boss.mass(), now);
		Tremor.LOGGER.info("The node takes police #{} of tremor #{}: it never flows back,"
				+ " tremor #{} is of mass {} now",
				police.entity().instance(), boss.instance(), boss.instance(), boss.mass());
	}

	/**
	 * A police tremor that is not leaving, absorbed, pulled, flowing in or
	 * grabbed.
	 */
	private static boolean freePolice(TremorRuntime t) {
		TremorEntity e = t.entity();
		return e.parent() != 0 && !e.leaving() && !e.absorbed() && !t.absorbed()
				&& !pulled(t) && !Joining.flowingIn(t) && !Carry.grabbing(t);
	}

	/**
	 * The closest free tremor within reach of the node's column, or null.
	 */
	private static TremorRuntime pressed(ServerLevel level, BlockPos cradle) {
		double bx = cradle.getX() + 0.5, bz = cradle.getZ() + 0.5;
		TremorRuntime best = null;
		double bestD = Double.POSITIVE_INFINITY;
		for (TremorRuntime t : TremorManager.runtimes(level)) {
			TremorEntity e = t.entity();
			if (e == null || !(Joining.free(t) || freePolice(t)))
				continue;
			double d = TremorManager.horizontal(e, bx, bz);
			double coverage = Math.max(PRESS_REACH, PRESS_SIDES * e.shape().sigmaSide());
			// Coverage is at least 2.5 blocks and grows with the spread: sigmaSide 3 gives 3.6. On
			// equal distance the tremor found first is kept.
			if (d > coverage || d >= bestD)
				continue;
			// The height is measured from the crawler to the middle of the node block.
			if (Math.abs(e.crawler().position().y() - (cradle.getY() + 0.5)) > PRESS_HEIGHT)
				continue;
			best = t;
			bestD = d;
		}
		return best;
	}

	private static void pull(TremorRuntime t, BlockPos cradle, long now) {
		TremorEntity tremor = t.entity();
		PULLED.put(t, now);
		tremor.easeMass(tremor.shownMass(), 0, now, PULL_TICKS);
		tremor.speedCap = PULL_SPEED;
		// Steer the tremor onto the node.
		long goal = t.snap(cradle);
		// Long.MIN_VALUE means no goal was found; the pull and its despawn still go ahead, just
		// without steering.
		if (goal != Long.MIN_VALUE)
			t.moveTo(goal, null);
		Tremor.LOGGER.info("The node at {} pulls tremor #{} in", cradle.toShortString(), tremor.instance());
	}

	private static void caught(ServerLevel level, BlockPos cradle, NodeBlockEntity node) {
		level.playSound(null, cradle, TremorSounds.PULL.get(), SoundSource.BLOCKS, 1.6F, 0.6F);
		level.playSound(null, cradle, TremorSounds.SIGH.get(), SoundSource.BLOCKS, 0.9F, 0.7F);
		for (ServerPlayer p : level.players())
			if (p.blockPosition().closerThan(cradle, CATCH_SEEN))
				TremorTriggers.fire(TremorTriggers.TRAP, p);

		// The count includes the tremor just caught, or the one just torn off.
		int held = node.held() + 1;
		int cap = NodeBlock.capacity();
		TrapRules.Catch result = TrapRules.afterCatch(held, cap, level.random.nextDouble());
		Tremor.LOGGER.info("The node at {} holds {} of {}: {}",
				cradle.toShortString(), held, cap, result);
		// On SPILL the stored count stays at the old value and one tremor is let out instead, so
		// the node holds no more than before.
		node.setHeld(result == TrapRules.Catch.SPILL ? held - 1 : held);
		if (result == TrapRules.Catch.SPILL) {
			// A spill lets one tremor out with no crater or rift, 3 to 6 blocks away.
			release(level, cradle, 1, 0, null);
		}
		else if (result == TrapRules.Catch.BURST) {
			level.destroyBlock(cradle, false);
		}
	}

	/**
	 * A node bursts and the tremors it held come out, after a rift or a
	 * crater if it held enough.
	 */
	public static void burst(ServerLevel level, BlockPos cradle, int held) {
		int cleft = TrapRules.riftLength(held, NodeBlock.capacity());
		// A rift takes the place of a crater; both are never made.
		int crater = cleft > 0 ? 0 : TrapRules.craterRadius(held, NodeBlock.capacity());
		// The rift seed mixes the node position with the world seed, while its heading is random.
		RiftShape rift = cleft > 0
				? new RiftShape(cleft, level.random.nextDouble() * 360,
						cradle.asLong() ^ level.getSeed(), 1.4)
				: null;
		Tremor.LOGGER.info("A node bursts at {} in {}: {} tremors come out{}",
				cradle.toShortString(), level.dimension().location(), held,
				rift != null ? ", a rift " + cleft + " long"
						: crater > 0 ? ", a crater of radius " + crater : "");
		level.playSound(null, cradle, TremorSounds.CRACK.get(), SoundSource.BLOCKS, 3.0F, 0.7F);
		if (crater > 0 || rift != null)
			level.playSound(null, cradle, TremorSounds.RAGE.get(), SoundSource.HOSTILE, 4.0F, 0.8F);
		if (rift != null) {
			Craters.rift(level, cradle.above(), rift, "an overfull node bursts", () -> true, at -> {});
		}
		else if (crater > 0) {
			Craters.dig(level, cradle.above(), "a node bursts", crater, crater, () -> true, at -> {});
		}
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, TremorBlocks.NODE.get().defaultBlockState()),
				cradle.getX() + 0.5, cradle.getY() + 1, cradle.getZ() + 0.5, 40, 1.2, 0.4, 1.2, 0.3);
		// Tremors come out beyond the crater radius, after the digging.
		release(level, cradle, held, crater, rift);
	}

	/**
	 * Lets count tremors out around the node, beyond the crater and clear of
	 * the rift if there is one, as one brood that grows in and hunts.
	 */
	private static void release(ServerLevel level, BlockPos cradle, int count, int crater, RiftShape rift) {
		long now = level.getGameTime();
		int brood = 0;
		for (int i = 0; i < count; i++) {
			BlockPos spot = null;
			// At least one spot is always drawn. Redrawing happens only with a rift, while the
			// spot lies within OUT_CLEAR of it, for at most OUT_TRIES draws; after that the last
			// spot is used even if it is still cut. Each retry pushes further out: try 12 and
			// later add 2 + 12 * 0.75 = 11 blocks, so with no crater d lands in 14 to 17.
			for (int tries = 0; spot == null || rift != null && tries < OUT_TRIES
					&& cut(rift, spot, cradle); tries++) {
				double ang = level.random.nextDouble() * 2 * Math.PI;
				double d = OUT_NEAR + crater + OUT_MORE * level.random.nextDouble()
						+ (rift == null ? 0 : 2 + Math.min(tries, 12) * 0.75);
				spot = BlockPos.containing(cradle.getX() + 0.5 + Math.cos(ang) * d,
						cradle.getY() + 1, cradle.getZ() + 0.5 + Math.sin(ang) * d);
			}
			TremorEntity tremor = TremorManager.spawn(level, spot, true, false);
			TremorRuntime t = tremor == null ? null : TremorManager.byInstance(level, tremor.instance());
			if (t == null)
				continue;
			// The brood id is the instance of the first tremor that spawned in this call, and
			// every later one shares it.
			brood = brood == 0 ? tremor.instance() : brood;
			tremor.setBrood(brood);
			tremor.setReleased(true);
			// Growth is staggered by 5 ticks per index: i = 2 starts at now + 10. The index counts
			// failed spawns too, so a skipped tremor leaves a gap.
			tremor.easeMass(0, 1, now + i * OUT_LAG);
			t.forceStage(Stage.HUNTING);
			Tremor.LOGGER.info("Tremor #{} comes out of the node at {}", tremor.instance(), cradle.toShortString());
		}
	}

	/**
	 * Whether the rift lies within OUT_CLEAR blocks of the spot.
	 */
	private static boolean cut(RiftShape rift, BlockPos spot, BlockPos cradle) {
		int dx = spot.getX() - cradle.getX();
		int dz = spot.getZ() - cradle.getZ();
		// Checks a 5 by 5 square around the spot, in offsets from the node, as the rift shape
		// uses.
		for (int x = -OUT_CLEAR; x <= OUT_CLEAR; x++) {
			for (int z = -OUT_CLEAR; z <= OUT_CLEAR; z++) {
				if (rift.depthAt(dx + x, dz + z) > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Despawns pulled tremors once their pull has settled or run out.
	 */
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || PULLED.isEmpty())
			return;
		long now = level.getGameTime();
		// PULLED is shared by all levels, so each level removes only its own entries. An entry
		// whose entity is gone is dropped without a despawn.
		PULLED.entrySet().removeIf(e -> {
			TremorRuntime run = e.getKey();
			if (run.level() != level)
				return false;
			TremorEntity t = run.entity();
			if (t == null)
				return true;
			// A tremor is despawned once its mass has eased out and it has nearly stopped moving,
			// or after 90 ticks at most, which is longer than the 50-tick pull.
			if ((!t.massEasing(now) && t.crawler().amplitude() < 0.02) || now - e.getValue() > 90L) {
				Tremor.LOGGER.info("Tremor #{} is gone into the node", t.instance());
				TremorManager.despawn(run);
				return true;
			}
			return false;
		});
	}

	/**
	 * A carried node that holds tremors hums, as a vibration and now and then
	 * as a sound.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % HUM_TICKS != 0)
			return;
		int held = 0;
		for (ItemStack stack : player.getInventory().items)
			held = Math.max(held, stack.is(TremorBlocks.NODE_ITEM.get()) ? NodeBlock.held(stack) : 0);
		for (ItemStack stack : player.getInventory().offhand)
			held = Math.max(held, stack.is(TremorBlocks.NODE_ITEM.get()) ? NodeBlock.held(stack) : 0);
		double loudness = TrapRules.humLoudness(held, NodeBlock.capacity());
		if (loudness <= 0)
			return;
		VibrationListener.fromPlayer(player, "node_hum", loudness, "a node carried");
		// 160 is a multiple of 40, so every fourth hum also plays a sound.
		if (player.tickCount % HUM_SOUND_TICKS == 0) {
			player.level().playSound(null, player, TremorSounds.HUM.get(), SoundSource.PLAYERS,
					(float) (0.3 + 0.08 * loudness), 0.7F);
		}
	}

	/**
	 * A player dying with filled nodes in the inventory or offhand bursts them
	 * where they die.
	 */
	public static void onLivingDeath(LivingDeathEvent event) {
		// A canceled death means the player lives on, so nothing bursts.
		if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled())
			return;
		ServerLevel level = player.serverLevel();
		for (List<ItemStack> items : List.of(player.getInventory().items, player.getInventory().offhand)) {
			for (int i = 0; i < items.size(); i++) {
				ItemStack stack = items.get(i);
				// Every node in a stack bursts together: 3 nodes holding 4 each make one burst of
				// 12.
				int held = stack.is(TremorBlocks.NODE_ITEM.get()) ? NodeBlock.held(stack) * stack.getCount() : 0;
				if (held <= 0)
					continue;
				// The slot is emptied before the burst so these nodes are not kept with a count
				// still in them.
				items.set(i, ItemStack.EMPTY);
				burst(level, player.blockPosition(), held);
			}
		}
	}

	/**
	 * A dropped filled node leaving the world bursts where it lay.
	 */
	public static void lost(ItemEntity item) {
		ItemStack stack = item.getItem();
		int held = stack.is(TremorBlocks.NODE_ITEM.get()) ? NodeBlock.held(stack) * stack.getCount() : 0;
		if (held <= 0 || !(item.level() instanceof ServerLevel level))
			return;
		// Empty the stack so its tremors are not let out twice.
		stack.remove(DataComponents.BLOCK_ENTITY_DATA);
		burst(level, item.blockPosition(), held);
	}

	public static void onItemExpire(ItemExpireEvent event) {
		// A handler that gave the item extra life keeps it in the world, so only a real expiry
		// bursts it.
		if (event.getExtraLife() <= 0)
			lost(event.getEntity());
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		PULLED.clear();
	}

	public static LiteralArgumentBuilder<CommandSourceStack> command() {
		return Commands.literal("trap")
				.then(Commands.literal("node")
						.executes(c -> give(c.getSource(), 0))
						.then(Commands.argument("held", IntegerArgumentType.integer(0, 64))
								.executes(c -> give(c.getSource(), IntegerArgumentType.getInteger(c, "held")))))
				.then(Commands.literal("fill")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.then(Commands.argument("held", IntegerArgumentType.integer(0, 64))
										.executes(c -> {
											BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
											int held = IntegerArgumentType.getInteger(c, "held");
											if (c.getSource().getLevel().getBlockEntity(pos) instanceof NodeBlockEntity e) {
												e.setHeld(held);
												c.getSource().sendSuccess(() -> Component.literal(
														"The node at " + pos.toShortString() + " holds " + held
																+ " of " + NodeBlock.capacity()), true);
												return 1;
											}
											c.getSource().sendFailure(Component.literal("No node at " + pos.toShortString()));
											return 0;
										}))));
	}

	private static int give(CommandSourceStack source, int held) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ItemStack stack = NodeBlock.item(held);
		if (!player.getInventory().add(stack))
			player.drop(stack, false);
		source.sendSuccess(() -> Component.literal("A node holding " + held + " of " + NodeBlock.capacity()), true);
		return 1;
	}
}
