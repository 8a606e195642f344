package tremor.lair;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import tremor.Tremor;
import tremor.config.TremorConfig;
import tremor.config.WorldLairConfig;
import tremor.core.lair.Knot;
import tremor.core.lair.LairShape;
import tremor.core.math.SeedMix;

public final class WorldLairs {
	
	private static long tickSum, tickMost, lairSum, lairMost;
	private static int ticksCounted;
	private static boolean tint;

	static final Map<String, ServerPlayer> STAND_INS = new HashMap<>();

	public static LiteralArgumentBuilder<CommandSourceStack> command() {
		return Commands.literal("worldlair")
				.then(Commands.literal("make")
						.executes(ctx -> makeNear(ctx, true))
						.then(Commands.literal("natural").executes(ctx -> makeNear(ctx, false)))
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.executes(ctx -> makeAt(ctx, null))
								.then(Commands.argument("seed", LongArgumentType.longArg())
										.executes(ctx -> makeAt(ctx, LongArgumentType.getLong(ctx, "seed"))))))
				.then(Commands.literal("go")
						.executes(ctx -> go(ctx, "heart", 0))
						.then(Commands.literal("entrance").executes(ctx -> go(ctx, "entrance", 0)))
						.then(Commands.literal("mouth").executes(ctx -> go(ctx, "mouth", 0)))
						.then(Commands.literal("sleeper").executes(ctx -> go(ctx, "sleeper", 0)))
						.then(Commands.literal("far").executes(ctx -> go(ctx, "far", 0)))
						.then(Commands.literal("cave")
								.then(Commands.argument("n", IntegerArgumentType.integer(1, 8))
										.executes(ctx -> go(ctx, "cave", IntegerArgumentType.getInteger(ctx, "n")))))
						.then(Commands.literal("cache")
								.then(Commands.argument("n", IntegerArgumentType.integer(1, 8))
										.executes(ctx -> go(ctx, "cache", IntegerArgumentType.getInteger(ctx, "n")))))
						.then(Commands.literal("knot")
								.then(Commands.argument("n", IntegerArgumentType.integer(1, 64))
										.executes(ctx -> go(ctx, "knot", IntegerArgumentType.getInteger(ctx, "n")))))
						.then(Commands.literal("way")
								.then(Commands.argument("point", IntegerArgumentType.integer(0, 2000))
										.executes(ctx -> go(ctx, "way", IntegerArgumentType.getInteger(ctx, "point")))
										.then(Commands.literal("in")
												.executes(ctx -> go(ctx, "way in", IntegerArgumentType.getInteger(ctx, "point")))))))
				.then(Commands.literal("raid").executes(WorldLairs::raidCommand))
				.then(Commands.literal("crack").executes(WorldLairs::crackCommand))
				.then(Commands.literal("skip").executes(ctx -> skip(ctx, 1))
						.then(Commands.argument("steps", IntegerArgumentType.integer(0, 3600))
								.executes(ctx -> skip(ctx, IntegerArgumentType.getInteger(ctx, "steps")))))
				.then(Commands.literal("ghost")
						.then(Commands.argument("point", DoubleArgumentType.doubleArg(0.0, 2000.0)).executes(WorldLairs::ghost)))
				.then(Commands.literal("reset").executes(WorldLairs::reset))
				.then(Commands.literal("tint").executes(ctx -> {
					tint = !tint;
					ctx.getSource().sendSuccess(() -> Component.literal("The closing's slides " + (tint ? "outlined" : "plain")),
							false);
					return 1;
				}))
				.then(Commands.literal("standin")
						.then(Commands.literal("clear").executes(ctx -> {
							int n = STAND_INS.size();
							STAND_INS.clear();
							return n;
						}))
						.then(Commands.argument("name", StringArgumentType.word())
								.executes(ctx -> standIn(ctx, true))
								.then(Commands.literal("die").executes(ctx -> standIn(ctx, false)))))
				.then(Commands.literal("list").executes(WorldLairs::list))
				.then(Commands.literal("cost").executes(WorldLairs::cost))
				.then(Commands.literal("heap").executes(WorldLairs::heap))
				.then(Commands.literal("fake")
						.then(Commands.argument("n", IntegerArgumentType.integer(1, 500))
								.executes(ctx -> fake(ctx, IntegerArgumentType.getInteger(ctx, "n"), false))
								.then(Commands.literal("old").executes(ctx -> fake(ctx, IntegerArgumentType.getInteger(ctx, "n"), true)))))
				.then(Commands.literal("trialover")
						.then(Commands.literal("won").executes(ctx -> trialOverCommand(ctx, true)))
						.then(Commands.literal("lost").executes(ctx -> trialOverCommand(ctx, false))))
				.then(Commands.literal("clear").executes(WorldLairs::clear));
	}

	private static int trialOverCommand(CommandContext<CommandSourceStack> ctx, boolean won)
			throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		trialOver(player, won);
		WorldLairData data = trialData(player.server);
		String text = "Trial over (" + (won ? "won" : "lost") + "): " + data.claims.claims().size()
				+ " caught by lairs, " + data.claims.owed().size() + " owed a node"
				+ (data.claims.owes(player.getUUID()) ? ", " + player.getGameProfile().getName() + " among them" : "");
		ctx.getSource().sendSuccess(() -> Component.literal(text), false);
		return 1;
	}

	private static int heap(CommandContext<CommandSourceStack> ctx) {
		// Several requested collections in a row give a steadier reading of live heap; System.gc
		// is only a request to the runtime.
		for (int i = 0; i < 3; i++) {
			System.gc();
		}
		Runtime runtime = Runtime.getRuntime();
		int lairs = 0;
		int shapes = 0;
		for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
			for (WorldLairData.Lair lair : WorldLairData.get(level).lairs()) {
				lairs++;
				shapes += lair.shape != null ? 1 : 0;
			}
		}
		String text = String.format(Locale.ROOT, "Heap %.1f MB in use after a collection; %d lairs, %d shapes held",
				(runtime.totalMemory() - runtime.freeMemory()) / 1048576.0, lairs, shapes);
		Tremor.LOGGER.info(text);
		ctx.getSource().sendSuccess(() -> Component.literal(text), false);
		// The result is the number of lairs that still hold a full shape in memory.
		return shapes;
	}

	private static int fake(CommandContext<CommandSourceStack> ctx, int n, boolean old) {
		ServerLevel level = ctx.getSource().getLevel();
		WorldLairData data = WorldLairData.get(level);
		WorldLairConfig config = TremorConfig.COMMON.worldLair;
		for (int i = 0; i < n; i++) {
			// The seed depends only on i, so a second run with the same n asks SeedMix for the
			// same inputs.
			long seed = SeedMix.of(64078L, i);
			LairShape shape = new LairShape(seed, config.chambers.get(), config.sleepers.get(),
					config.sentries.get(), config.caches.get());
			// Lairs sit 1000 blocks apart along x from 20000, all at z 20000; n = 500 puts the
			// last at x 519000.
			WorldLairData.Lair lair = data.add(20000 + 1000 * i, 100, 20000, seed, shape,
					config.chambers.get(), config.sleepers.get(), config.sentries.get(),
					config.caches.get(), level.getGameTime());
			// Marked formed with its shape dropped, so only the saved record stays in memory;
			// "old" also drops the outline.
			lair.formed = true;
			lair.shape = null;
			if (old) {
				lair.outline = null;
			}
		}
		// Without this the added lairs are not written out with the level data.
		data.setDirty();
		ctx.getSource().sendSuccess(() -> Component.literal("Kept " + n + " lairs far out east"), false);
		return n;
	}

	private static int cost(CommandContext<CommandSourceStack> ctx) {
		// Floored at 1 so a report before any tick is counted does not divide by zero.
		int n = Math.max(1, ticksCounted);
		String text = String.format(Locale.ROOT,
				"Server ticks %d: whole %.2f ms mean, %.2f ms longest; the lairs' part %.2f ms mean, %.2f ms longest",
				ticksCounted, tickSum / 1e6 / n, tickMost / 1e6, lairSum / 1e6 / n, lairMost / 1e6);
		// Reporting resets every counter, so each call covers only the ticks since the last one.
		lairMost = 0L;
		lairSum = 0L;
		tickMost = 0L;
		tickSum = 0L;
		ticksCounted = 0;
		Tremor.LOGGER.info(text);
		ctx.getSource().sendSuccess(() -> Component.literal(text), false);
		return 1;
	}

	private static int makeNear(CommandContext<CommandSourceStack> ctx, boolean force) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		WorldLairData.Lair lair = placeNear(player.serverLevel(), player, force);
		if (lair == null) {
			ctx.getSource().sendFailure(Component.literal("No place round you suits a lair's mouth"));
			return 0;
		}
		ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
				"Lair #%d is being carved, its mouth at %d %d %d", lair.id, lair.x, lair.y, lair.z)), true);
		return 1;
	}

	private static int makeAt(CommandContext<CommandSourceStack> ctx, Long seed) throws CommandSyntaxException {
		// Fails the command when the position is not in a loaded chunk.
		BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
		ServerLevel level = ctx.getSource().getLevel();
		WorldLairData.Lair lair = make(level, pos.getX(), pos.getY(), pos.getZ(),
				seed != null ? seed : level.random.nextLong(), true);
		if (lair == null) {
			ctx.getSource().sendFailure(Component.literal("No lair fits under there (too near the bottom of the world)"));
			return 0;
		}
		ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
				"Lair #%d is being carved, its mouth at %d %d %d", lair.id, lair.x, lair.y, lair.z)), true);
		return 1;
	}

	// World x and z a given distance out from the mouth, along the direction of the route's last stretch.
	static double[] beforeMouth(WorldLairData.Lair lair, LairShape shape, double far) {
		// Needs at least six route points; the direction runs from the sixth-last point to the
		// last.
		double[] out = shape.route.get(shape.route.size() - 1);
		double[] in = shape.route.get(shape.route.size() - 6);
		double ax = out[0] - in[0];
		double az = out[2] - in[2];
		// Floored so coinciding points in x and z do not divide by zero; the direction is then
		// close to zero.
		double d = Math.max(0.001, Math.hypot(ax, az));
		return new double[]{lair.x + out[0] + 0.5 + ax / d * far, lair.z + out[2] + 0.5 + az / d * far};
	}

	// Teleports the player to a viewpoint in the nearest lair, facing the spot of interest.
	private static int go(CommandContext<CommandSourceStack> ctx, String where, int n) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		ServerLevel level = player.serverLevel();
		// Nearest lair by horizontal distance only, in the player's own level.
		WorldLairData.Lair lair = WorldLairData.get(level).lairs().stream()
				.min((a, b) -> Double.compare(a.distance(player.getX(), player.getZ()),
						b.distance(player.getX(), player.getZ()))).orElse(null);
		if (lair == null) {
			ctx.getSource().sendFailure(Component.literal("No lair in this level"));
			return 0;
		}
		LairShape shape = shape(lair);
		double[] mid = middle(lair);
		// Always overwritten below, once the view target is known.
		float pitch = Float.NaN;
		double x;
		double z;
		double y;
		double lx;
		double ly;
		double lz;
		switch (where) {
			case "entrance":
			case "mouth": {
				// The mouth view stands 9 blocks out on the ground; the entrance view 5 blocks out
				// and 5 above the ground.
				double[] before = beforeMouth(lair, shape, where.equals("mouth") ? 9.0 : 5.0);
				x = before[0];
				z = before[1];
				y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x),
						(int) Math.floor(z)) + (where.equals("mouth") ? 0 : 5);
				lx = lair.x + 0.5;
				ly = lair.y - 2;
				lz = lair.z + 0.5;
				break;
			}
			case "sleeper": {
				// Needs at least one sleeper.
				int[] s = shape.sleepers.get(0);
				double dx = s[0] - shape.heart.x;
				double dz = s[2] - shape.heart.z;
				double d = Math.max(0.001, Math.hypot(dx, dz));
				int bx = s[0];
				int bz = s[2];
				// Step back from the sleeper toward the heart's edge until there is headroom.
				for (double far = 3.5; far > 0.0; far -= 0.5) {
					bx = (int) Math.round(s[0] + dx / d * far);
					bz = (int) Math.round(s[2] + dz / d * far);
					if (shape.heart.ceilingAt(bx, bz) - shape.heart.floorAt(bx, bz) >= 2) {
						break;
					}
				}
				x = lair.x + bx + 0.5;
				z = lair.z + bz + 0.5;
				y = lair.y + shape.floorNear(bx, shape.heart.floorAt(bx, bz), bz);
				lx = mid[0];
				ly = lair.y + shape.heart.y + 0.3;
				lz = mid[1];
				break;
			}
			case "knot": {
				// An n above the sleeper count picks the last knot.
				Knot k = Knot.of(shape, lair.seed, Math.min(n, shape.sleepers.size()) - 1);
				int below = (int) Math.round(k.ly);
				double[] spot = null;
				// Knots of kind 2 are viewed from further away; the order sets which distances are
				// tried first.
				double[] farness = k.kind == 2 ? new double[]{5.5, 5.0, 6.0, 4.5, 4.0, 3.5}
						: new double[]{3.0, 3.5, 2.5, 4.0, 4.5};
				// Look round the knot for standing room that can see it; the first pass keeps off its open side.
				for (int pass = 0; pass < 2 && spot == null; pass++) {
					for (double far : farness) {
						// Sixteen directions, 22.5 degrees apart.
						for (int a = 0; a < 16 && spot == null; a++) {
							double ax = Math.cos(a * Math.PI / 8.0);
							double az = Math.sin(a * Math.PI / 8.0);
							// A dot product of 0.5 or more means within 60 degrees of the knot's
							// side; only the second pass allows those directions.
							if (pass != 0 || k.kind != 1 || !(ax * Knot.DX[k.side] + az * Knot.DZ[k.side] < 0.5)) {
								int bx = (int) Math.floor(k.lx + ax * far);
								int bz = (int) Math.floor(k.lz + az * far);
								int floor = shape.floorNear(bx, below, bz);
								// The spot's floor must be within 2 blocks of the knot's height,
								// have air above it, and see the knot from eye height 1.62.
								if (floor != Integer.MIN_VALUE && Math.abs(floor - below) <= 2
										&& shape.air(bx, floor + 1, bz)
										&& seen(shape, bx + 0.5, floor + 1.62, bz + 0.5, k.mx, k.my, k.mz)) {
									spot = new double[]{bx + 0.5, floor, bz + 0.5};
								}
							}
						}
						if (spot != null) {
							break;
						}
					}
				}
				// With no spot found the player is put on the knot itself.
				if (spot == null) {
					spot = new double[]{k.lx, k.ly, k.lz};
				}
				x = lair.x + spot[0];
				y = lair.y + spot[1];
				z = lair.z + spot[2];
				lx = lair.x + k.mx;
				ly = lair.y + k.my;
				lz = lair.z + k.mz;
				break;
			}
			case "cave": {
				// An n above the chamber count picks the last chamber.
				LairShape.Chamber cave = shape.chambers.get(Math.min(n, shape.chambers.size()) - 1);
				double[] p = shape.route.get(cave.last);
				x = lair.x + p[0] + 0.5;
				y = lair.y + Math.round(p[1]);
				z = lair.z + p[2] + 0.5;
				lx = lair.x + cave.x + 0.5;
				ly = lair.y + cave.y + 1;
				lz = lair.z + cave.z + 0.5;
				break;
			}
			case "cache": {
				// Checked first because with no caches the clamped index would be -1.
				if (shape.caches.isEmpty()) {
					ctx.getSource().sendFailure(Component.literal("That lair has no cache"));
					return 0;
				}
				int[] c = shape.caches.get(Math.min(n, shape.caches.size()) - 1);
				double[] near = shape.nearestRoute(c[0], c[1], c[2]);
				double[] p = shape.route.get((int) near[0]);
				double dx = p[0] - c[0];
				double dz = p[2] - c[2];
				double d = Math.max(0.001, Math.hypot(dx, dz));
				// Stands about 2.4 blocks from the cache toward its nearest route point, rounded
				// to whole blocks.
				int bx = c[0] + (int) Math.round(dx / d * 2.4);
				int bz = c[2] + (int) Math.round(dz / d * 2.4);
				int floor = shape.floorNear(bx, c[1], bz);
				x = lair.x + bx + 0.5;
				// floorNear gives Integer.MIN_VALUE when it finds no floor; the cache's own height
				// is used then.
				y = lair.y + (floor == Integer.MIN_VALUE ? c[1] : floor);
				z = lair.z + bz + 0.5;
				lx = lair.x + c[0] + 0.5;
				ly = lair.y + c[1] + 0.5;
				lz = lair.z + c[2] + 0.5;
				break;
			}
			case "far": {
				double[] door = shape.route.get(shape.foot);
				double dx = shape.heart.x - door[0];
				double dz = shape.heart.z - door[2];
				double d = Math.max(0.001, Math.hypot(dx, dz));
				double last = 0.0;
				int floor = shape.heart.y;
				// Walk away from the door across the heart to its far edge.
				for (double r = 0.0; r < 60.0; r += 0.5) {
					int cx = (int) Math.floor(shape.heart.x + 0.5 + dx / d * r);
					int cz = (int) Math.floor(shape.heart.z + 0.5 + dz / d * r);
					if (!shape.heart.over(cx, cz) || !shape.air(cx, shape.heart.floorAt(cx, cz) + 1, cz)) {
						break;
					}
					last = r;
					floor = shape.heart.floorAt(cx, cz);
				}
				// The loop below always runs, at least eight steps, so these are always set.
				int bx = 0;
				int bz = 0;
				// Clear a short nook past the edge to stand in.
				for (double r = last + 0.5; r <= last + 4.0; r += 0.5) {
					bx = (int) Math.floor(shape.heart.x + 0.5 + dx / d * r);
					bz = (int) Math.floor(shape.heart.z + 0.5 + dz / d * r);
					for (int up = 0; up < 2; up++) {
						// Flag 18 is 2 plus 16: clients are told, but neighbours get no shape
						// updates.
						level.setBlock(at(lair, bx, floor + up, bz), Blocks.CAVE_AIR.defaultBlockState(), 18);
					}
				}
				x = lair.x + bx + 0.5;
				y = lair.y + floor;
				z = lair.z + bz + 0.5;
				lx = mid[0];
				ly = lair.y + shape.heartAt[1] + 0.5;
				lz = mid[1];
				break;
			}
			case "way":
			case "way in": {
				// Points past the route's end clamp to its last point.
				int i = Math.min(n, shape.route.size() - 1);
				// "way" looks 3 points ahead and "way in" 3 back, clamped to the route; at point 0
				// "way in" looks at its own point.
				int to = Math.max(0, Math.min(shape.route.size() - 1, i + (where.equals("way") ? 3 : -3)));
				double[] p = shape.route.get(i);
				double[] q = shape.route.get(to);
				x = lair.x + p[0] + 0.5;
				// Raised 0.05 so the player does not land inside the floor.
				y = lair.y + Math.round(p[1]) + 0.05;
				z = lair.z + p[2] + 0.5;
				lx = lair.x + q[0] + 0.5;
				ly = lair.y + q[1] + 1.4;
				lz = lair.z + q[2] + 0.5;
				break;
			}
			default: {
				int[] s = shape.sleepers.get(0);
				double d = Math.hypot(s[0] - shape.heart.x, s[2] - shape.heart.z);
				// Stands toward the first sleeper, at most 5.5 blocks out and 1.5 short of it: at
				// distance 10 it is 5.5, at distance 4 it is 2.5.
				double along = Math.min(5.5, d - 1.5);
				int dx = shape.heart.x + (int) Math.round((s[0] - shape.heart.x) / d * along);
				int dz = shape.heart.z + (int) Math.round((s[2] - shape.heart.z) / d * along);
				x = lair.x + dx + 0.5;
				z = lair.z + dz + 0.5;
				y = lair.y + shape.heart.floorAt(dx, dz);
				lx = mid[0];
				ly = lair.y + shape.heartAt[1] + 0.5;
				lz = mid[1];
				break;
			}
		}
		double ex = lx - x;
		// 1.62 is a standing player's eye height, so the angles are aimed from the eyes.
		double ey = ly - (y + 1.62);
		double ez = lz - z;
		// Minecraft yaw is 0 facing +z and grows toward -x; a target due +x gives -90.
		float yaw = (float) Math.toDegrees(Math.atan2(-ex, ez));
		// Pitch is negative when looking up, so a target above the eyes gives a negative value.
		pitch = (float) Math.toDegrees(-Math.atan2(ey, Math.hypot(ex, ez)));
		player.teleportTo(level, x, y, z, yaw, pitch);
		return 1;
	}
}
