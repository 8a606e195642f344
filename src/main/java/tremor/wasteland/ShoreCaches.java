package tremor.wasteland;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.core.shape.BellyLayout;
import tremor.entity.Belly;
import tremor.network.TremorBellyStainPayload;
import tremor.sound.TrialCues;

/** Caches of kept items laid into the shore. A cache opens when the
 *  player steps close, its things rise out of the ground one after
 *  another and can then be picked up; once empty, its stain recedes. */
final class ShoreCaches {
	private static final float SIZE = 1f;
	private static final float SUNK = 0.36f;
	private static final double OPEN_REACH = 1.7;

	private static final float OWN_HOLD = 0.62f;   // the stain this cache lays
	private static final float OLD_HOLD = 0.40f;   // a cache from an older run
	private static final float WELL = 0.24f;       // deeper it goes on opening
	private static final int RECEDE = 50;
	private static final int RISE = 26;
	private static final int EVERY = 7;

	private static int nextStain = 0x00100000;

	/** One stack lying in a cache, and the saved entries it is
	 *  accounted against, so taking it out takes it out of the
	 *  belly's record as well. */
	static final class Thing {
		final ItemStack left;
		final List<Belly.KeptItem> kept;
		final int[] share;
		Display.ItemDisplay shown;
		int state;          // 0 buried 1 rising 2 settling 3 up, can be picked
		int at;
		double x, y, z;
		long seed;

		Thing(ItemStack left, List<Belly.KeptItem> kept, int[] share) {
			this.left = left;
			this.kept = kept;
			this.share = share;
		}

		/** A thing with no saved entries to account against. */
		Thing(ItemStack loot) {
			this(loot.copy(), List.of(), new int[0]);
		}
	}

	/** Groups equal stacks among the entries into piles and re-cuts
	 *  each pile into stacks; every stack records its share of each
	 *  entry of its pile. Each pile gets its own seed so the stacks do
	 *  not shift when another pile changes size. */
	static List<Thing> things(List<Belly.KeptItem> entries, long seed) {
		var things = new ArrayList<Thing>();
		var laid = new boolean[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			if (laid[i]) continue;
			var first = entries.get(i).stack();
			var pile = new ArrayList<Belly.KeptItem>();
			for (int j = i; j < entries.size(); j++) {
				if (!laid[j] && ItemStack.isSameItemSameComponents(entries.get(j).stack(), first)) {
					laid[j] = true;
					pile.add(entries.get(j));
				}
			}
			var counts = pile.stream().mapToInt(k -> k.stack().getCount()).toArray();
			int[] parts = BellyLayout.parts(Arrays.stream(counts).sum(),
					first.getMaxStackSize(), BellyLayout.mix(seed, i));
			var shares = BellyLayout.shares(counts, parts);
			for (int p = 0; p < parts.length; p++)
				things.add(new Thing(first.copyWithCount(parts[p]), pile, shares[p]));
		}
		return things;
	}

	static final class Cache {
		final boolean old;
		final double x, z;  // the cache's centre
		final long seed;
		final java.util.List<Thing> things;
		double y;
		int state;
		int t;
		int stain = -1;
		long stainStart;
		float hold;

		Cache(boolean old, double x, double z, long seed, java.util.List<Thing> things) {
			this.old = old;
			this.x = x;
			this.z = z;
			this.seed = seed;
			this.things = new java.util.ArrayList<>(things);
			// the showy thing rises first
			this.things.sort(java.util.Comparator.comparingInt(t -> -showy(t.left)));
		}

		/** How many things still lie in this cache. */
		int left() {
			return things.size();
		}
	}

	private ShoreCaches() {
	}

	/** Lays a cache at (x, z) out of the given things, the showy ones
	 *  first, spread around the centre. The first thing already stands
	 *  shown in the middle. */
	static Cache lay(ServerLevel level, ServerPlayer player, boolean old, double x, double z,
			long seed, java.util.List<Thing> things) {
		var c = new Cache(old, x, z, seed, things);
		c.y = ground(level, x, z);
		for (int i = 0; i < c.things.size(); i++) {
			var t = c.things.get(i);
			t.seed = BellyLayout.mix(seed, 100 + i);
			t.state = 3;
			t.shown = null;
		}
		// Each cache gets a fresh stain id from a shared counter; -1 marks a cache without one.
		c.stain = nextStain++;
		c.hold = c.old ? OLD_HOLD : OWN_HOLD;
		// The stain is dated 200 ticks, ten seconds, before now.
		c.stainStart = level.getGameTime() - 200;
		stain(player, c, -1, 0);
		for (int i = 0; i < c.things.size(); i++) {
			var t = c.things.get(i);
			// Spiral laying: the first thing sits near the centre; each later one turns by about
			// 137.5 degrees and lies further out, 1.02 for the second and 1.44 for the fifth. The
			// whole pattern is turned by a per-cache random angle.
			double r = i == 0 ? 0.10 : 0.60 + 0.42 * Math.sqrt(i);
			double a = i * 2.39996 + 6.28 * unit(c.seed, 1);
			// pull the spot inward while it falls over a hole in the surface
			while (r > 0.30 && hole(level, c.x + Math.cos(a) * r, c.z + Math.sin(a) * r)) r -= 0.25;
			put(t, level, c.x + Math.cos(a) * r, c.z + Math.sin(a) * r);
			t.state = 0;
		}
		if (!c.things.isEmpty()) stand(c.things.get(0), level);
		return c;
	}

	/** Advances each cache: opens it when the player comes near, lets
	 *  its things rise, hands them to the player and lets the stain
	 *  recede once the cache is empty. */
	static void tick(java.util.List<Cache> caches, ServerLevel level, ServerPlayer player) {
		for (var c : caches) {
			c.t++;
			if (c.state == 0) shut(c, level, player);
			else if (c.state == 1) opening(c, level);
			// Only things fully up are handed over, and only after opening has begun; removeIf
			// drops a thing once pick has taken all of it.
			if (c.state == 1 || c.state == 2)
				c.things.removeIf(t -> t.state == 3 && pick(level, player, t));
			// An empty cache moves to state 3 once and starts a RECEDE-tick recede, so the stain
			// is sent only one time.
			if (c.state == 2 && c.things.isEmpty()) {
				c.state = 3;
				if (c.stain >= 0) {
					stain(player, c, level.getGameTime(), RECEDE);
					TrialCues.stain(level, c.x, c.y, c.z, true);
				}
			}
		}
	}

	/** Opens the cache once a player who is not spectating is within reach. */
	private static void shut(Cache c, ServerLevel level, ServerPlayer player) {
		// Reach is measured on the ground plane only; height is ignored.
		if (player.isSpectator() || Math.hypot(player.getX() - c.x, player.getZ() - c.z) > OPEN_REACH) return;
		open(c, level, player);
	}

	/** Starts the opening: deepens the stain and schedules when each
	 *  thing begins to rise. */
	static void open(Cache c, ServerLevel level, ServerPlayer player) {
		// Repeated calls do nothing once opening has begun.
		if (c.state != 0) return;
		c.state = 1;
		c.t = 0;
		// The stain's start moves back by the current hold in ticks, 0.62 giving 12, before the
		// hold deepens by WELL to 0.86.
		c.stainStart = level.getGameTime() - Math.round(c.hold * 20);
		c.hold += WELL;
		stain(player, c, -1, 0);
		for (int i = 0; i < c.things.size(); i++)
			c.things.get(i).at = i == 0 ? 0 : 3 + EVERY * i + (int) (4 * unit(c.seed, 500 + i));
		level.playSound(null, c.x, c.y, c.z, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.BLOCKS, 0.9f, 0.5f);
		TrialCues.rises(level, c.x, c.y, c.z);
	}

	/** Each thing surfaces on its own and settles; the cache counts as
	 *  open once all of them are up. */
	private static void opening(Cache c, ServerLevel level) {
		boolean done = true;
		for (var t : c.things) {
			int k = c.t - t.at;
			if (t.state == 0 && k >= 0) {
				// The first thing already has a display from lay, so it is not spawned a second
				// time.
				if (t.shown == null) t.shown = show(level, t, under(t));
				t.state = 1;
			} else if (t.state == 1 && k >= 3) {
				retag(t.shown, tag -> pose(tag, lying(t), RISE));
				t.state = 2;
				level.playSound(null, t.x, t.y, t.z, SoundEvents.MUD_BREAK, SoundSource.BLOCKS,
						0.5f, 0.5f + 0.3f * (float) unit(t.seed, 9));
			} else if (t.state == 2) {
				if (k % 2 == 0) OilPatch.specks(level, t.x, t.y + 0.25, t.z, 1, 0.20, 0.08);
				// State 3 comes at RISE + 3 ticks, once the glide is over, so nothing can be
				// picked while still moving.
				if (k >= RISE + 3) t.state = 3;
			}
			done &= t.state == 3;
		}
		if (done) c.state = 2;
	}

	/** Moves the thing into the player's inventory when the player is
	 *  close, charging what was taken against the saved entries.
	 *  Returns true once nothing of the stack is left. */
	private static boolean pick(ServerLevel level, ServerPlayer player, Thing t) {
		if (player.isSpectator() || !player.isAlive()
				|| !player.getBoundingBox().inflate(1, 0.5, 1).contains(t.x, t.y + 0.1, t.z))
			return false;
		var pack = player.getInventory();
		// A creative player's inventory can swallow a stack it has no room for; this guard keeps
		// such a stack in the cache instead of voiding it and charging the entries.
		if (player.hasInfiniteMaterials() && pack.getFreeSlot() < 0
				&& pack.getSlotWithRemainingSpace(t.left) < 0) return false;
		// Read before add, because a stack emptied by add reports air as its item.
		var carried = t.left.getItem();
		int before = t.left.getCount();
		pack.add(t.left);
		int took = before - t.left.getCount();
		if (took == 0) return false;
		int rest = took;
		// Charges what was taken against the entries in order, each up to its share. With shares
		// [5, 3] and 6 taken, the first gives 5 and the second 1, leaving [0, 2].
		for (int i = 0; rest > 0 && i < t.kept.size(); i++) {
			int d = Math.min(rest, t.share[i]);
			if (d > 0) {
				Belly.took(level.getServer(), t.kept.get(i), d);
				t.share[i] -= d;
				rest -= d;
			}
		}
		player.awardStat(net.minecraft.stats.Stats.ITEM_PICKED_UP.get(carried), took);
		// A partial take leaves the display standing and only plays a sound.
		if (!t.left.isEmpty()) {
			level.playSound(null, t.x, t.y, t.z, SoundEvents.ITEM_PICKUP,
					SoundSource.PLAYERS, 0.2f, 2f);
			return false;
		}
		// The take packet animates the display flying to the player before it is removed.
		level.getChunkSource().broadcast(t.shown, new net.minecraft.network.protocol.game
				.ClientboundTakeItemEntityPacket(t.shown.getId(), player.getId(), took));
		t.shown.discard();
		return true;
	}

	/** Removes every shown thing and lets the stains recede. */
	static void clear(java.util.List<Cache> caches, ServerPlayer player) {
		for (var c : caches) {
			for (var t : c.things)
				if (t.shown != null) {
					t.shown.discard();
					t.shown = null;
				}
			if (c.stain >= 0 && player != null) stain(player, c, 0, 0);
		}
		caches.clear();
	}

	/** Places the thing on the ground at (x, z) before it is shown. */
	private static void put(Thing t, ServerLevel level, double x, double z) {
		t.x = x;
		t.z = z;
		t.y = ground(level, x, z);
	}

	private static void stand(Thing t, ServerLevel level) {
		t.shown = show(level, t, standing(t));
	}

	private static Display.ItemDisplay show(ServerLevel level, Thing t, Transformation pose) {
		var d = EntityType.ITEM_DISPLAY.create(level);
		d.moveTo(t.x, t.y, t.z, 0, 0);
		d.addTag("tremor.belly_shade");
		retag(d, tag -> {
			tag.put("item", t.left.save(level.registryAccess()));
			tag.putString("item_display", "fixed");
			bright(tag);
			pose(tag, pose, 0);
		});
		level.addFreshEntity(d);
		return d;
	}

	private static boolean cube(ItemStack stack) {
		return stack.getItem() instanceof net.minecraft.world.item.BlockItem b
				&& b.getBlock().defaultBlockState()
				.isSolidRender(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
						net.minecraft.core.BlockPos.ZERO);
	}

	/** Standing upright, turned at random and not quite vertical;
	 *  tools lean further and stand a little higher. */
	private static Transformation standing(Thing t) {
		// A cube stands as it lies, only raised by 0.02.
		if (cube(t.left)) return lying(t, 0.02f);
		var item = t.left.getItem();
		boolean tool = item instanceof net.minecraft.world.item.TieredItem
				|| item instanceof net.minecraft.world.item.TridentItem
				|| item instanceof net.minecraft.world.item.MaceItem;
		// Tools lean 45 degrees, give or take 12; other things lean only up to 12 either way.
		float brace = tool ? 45 : 0;
		float tilt = (float) Math.toRadians(brace + 24 * (unit(t.seed, 3) - 0.5));
		float yaw = (float) Math.toRadians(22 * (unit(t.seed, 4) - 0.5));
		var m = new org.joml.Quaternionf().rotationY((float) (Math.PI * 2 * unit(t.seed, 5))).rotateX(yaw).rotateZ(tilt);
		return new Transformation(new org.joml.Vector3f(0, SIZE * 0.13999999f * (tool ? 1.3f : 1f), 0), m,
				new org.joml.Vector3f(1, 1, 1), null);
	}

	private static Transformation lying(Thing t) {
		return lying(t, 0f);
	}

	private static Transformation lying(Thing t, float up) {
		float yaw = (float) (Math.PI * 2 * unit(t.seed, 6));
		if (cube(t.left)) {
			// a cube lies square to its faces, pressed just into the ground
			float lean = (float) Math.toRadians(16 * (unit(t.seed, 7) - 0.5));
			var m = new org.joml.Quaternionf().rotationY(yaw).rotateX(lean);
			return new Transformation(new org.joml.Vector3f(0, up + SIZE * 0.25f - 0.05f, 0), m,
					new org.joml.Vector3f(1, 1, 1), null);
		}
		// lying flat, tilted a little
		float over = (float) Math.toRadians(6 + 12 * unit(t.seed, 7));
		var m = new org.joml.Quaternionf().rotationY(yaw).rotateX(-(float) Math.PI / 2 + over);
		return new Transformation(new org.joml.Vector3f(0, up + 0.03f + SIZE * 0.25f * (float) Math.sin(over), 0), m,
				new org.joml.Vector3f(1, 1, 1), null);
	}

	private static Transformation under(Thing t) {
		// Half a block down, so the display starts hidden and rises into the lying pose.
		return lying(t, -0.5f);
	}

	private static void pose(net.minecraft.nbt.CompoundTag tag, Transformation m, int ticks) {
		tag.put("transformation", Transformation.EXTENDED_CODEC
				.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, m)
				.getOrThrow());
		tag.putInt("interpolation_duration", ticks);
		tag.putInt("start_interpolation", 0);
	}

	private static void bright(net.minecraft.nbt.CompoundTag tag) {
		var light = new net.minecraft.nbt.CompoundTag();
		// Fixed light, so the display keeps its look whatever the light at its spot.
		light.putInt("sky", 15);
		light.putInt("block", 0);
		tag.put("brightness", light);
	}

	private static void retag(Display display, java.util.function.Consumer<net.minecraft.nbt.CompoundTag> change) {
		// Display fields are set by round-tripping through the entity's saved NBT.
		var tag = display.saveWithoutId(new net.minecraft.nbt.CompoundTag());
		change.accept(tag);
		display.load(tag);
	}

	private static void stain(ServerPlayer player, Cache c, long recede, int recedeTicks) {
		PacketDistributor.sendToPlayer(player, new TremorBellyStainPayload(c.stain, c.x, c.y, c.z,
				c.stainStart, recede, recedeTicks, c.hold));
	}

	/** Height of the ground at (x, z): from the scene's surface grid
	 *  where it has a value, otherwise by scanning down for the first
	 *  solid block. */
	static double ground(ServerLevel level, double x, double z) {
		int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
		double e = WastelandScene.surfaceEighths(level, ix, iz);
		// The surface grid counts eighths above y 63, so 12 gives 64.5.
		if (!Double.isNaN(e)) return 63.0 + e / 8;
		var p = new BlockPos.MutableBlockPos(ix, 67, iz);
		while (p.getY() > level.getMinBuildHeight()) {
			var s = level.getBlockState(p);
			// An oil bed's top lies 13/16 of a block above its base.
			if (s.is(tremor.block.TremorBlocks.OIL_BED.get()))
				return p.getY() + 0.8125;
			// Air, light blocks and fluids do not count as ground; layer blocks give their height
			// in eighths.
			if (!s.isAir() && !s.is(net.minecraft.world.level.block.Blocks.LIGHT)
					&& s.getFluidState().isEmpty())
				return p.getY() + (s.getBlock() instanceof tremor.block.WastelandLayerBlock
						? s.getValue(tremor.block.WastelandLayerBlock.LAYERS) / 8.0 : 1);
			p.move(0, -1, 0);
		}
		// With no ground found down to the build floor, the floor itself is used.
		return level.getMinBuildHeight();
	}

	private static boolean hole(ServerLevel level, double x, double z) {
		// A cell with no surface grid value counts as a hole.
		return Double.isNaN(WastelandScene.surfaceEighths(level, (int) Math.floor(x), (int) Math.floor(z)));
	}

	/** Ranks how showy a stack is: weapons, then armour, ranged weapons
	 *  and shields, then other unstackables, then the rest; rarity and
	 *  enchantment come after that. */
	private static int showy(net.minecraft.world.item.ItemStack stack) {
		var item = stack.getItem();
		int kind = (item instanceof net.minecraft.world.item.TieredItem
				|| item instanceof net.minecraft.world.item.TridentItem
				|| item instanceof net.minecraft.world.item.MaceItem) ? 3
				: (item instanceof net.minecraft.world.item.ArmorItem
				|| item instanceof net.minecraft.world.item.ProjectileWeaponItem
				|| item instanceof net.minecraft.world.item.ShieldItem) ? 2
				: stack.getMaxStackSize() == 1 ? 1 : 0;
		// Rarity has four levels, so rarity and enchantment add at most 3*2+1 = 7 and never lift a
		// stack into the next kind. An enchanted epic sword scores 24+6+1 = 31.
		return kind * 8 + stack.getRarity().ordinal() * 2 + (stack.isEnchanted() ? 1 : 0);
	}

	private static double unit(long seed, long index) {
		// The top 53 bits of the mixed value scaled by 2^-53 give a double in [0, 1) with full
		// precision.
		return (BellyLayout.mix(seed, index) >>> 11) * 0x1.0p-53;
	}
}
