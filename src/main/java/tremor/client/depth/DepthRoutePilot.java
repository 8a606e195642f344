package tremor.client.depth;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.core.depth.DepthRoute;
import tremor.core.depth.DepthShelter;
import tremor.core.depth.DepthWall;
import tremor.item.TremorItems;
import tremor.network.TremorHuntPayload;

/**
 * Drives the player's keys and camera along the {@link DepthRoute} while the hunt's pilot is on. It first gets a
 * lamp into the offhand. Then, for each shelter, it swims to the water under it, rises into the air pocket,
 * breathes, and sinks again. After the last shelter it steers for the hole and dives in.
 */
final class DepthRoutePilot {

	/** What the pilot is doing on the current leg. */
	private enum Mode { SWIM, RISE, BREATHE, SINK, HOLE }
	/** Degrees per tick the camera may turn. */
	private static final double TURN = 16.0;
	/** Speed factor of the slow pilot. */
	private static final double SLOW = 0.6;
	/** Extra air ticks on top of what the next leg needs. */
	private static final double SPARE = 50.0;
	/** How far ahead of the pocket or the hole mouth the pilot aims. */
	private static final double AHEAD = 1.2;

	/**
	 * Pilot state is static and kept across ticks; it is reset only when the route, the layout or
	 * the active state is lost, not when the pilot is merely switched off.
	 */
	private static Mode mode = Mode.SWIM;
	/** Index of the target shelter on the route. */
	private static int next = 1;
	/**
	 * Ticks since the last set(); RISE and SINK give up after 60, and BREATHE waits more than 20
	 * before it rises again.
	 */
	private static int modeTicks;
	/**
	 * breathed is the air held on reaching the pocket; need is the air to leave with, capped at
	 * the maximum air supply.
	 */
	private static int breathed, need;
	private static boolean driving;
	/** Ticks spent slow near the hole; ticks 11 to 15 of it back off. */
	private static int stuck;
	/** Last position, and the smoothed speed in blocks/s. */
	private static Vec3 last;
	private static double speed;


	private DepthRoutePilot() {}

	static void tick(Minecraft mc) {
		LocalPlayer p = mc.player;
		TremorHuntPayload hunt = DepthClient.hunt();
		DepthRoute r = DepthClient.route();
		// The pilot runs only while the tunnels value is negative.
		boolean on = p != null && hunt.pilot() > 0 && hunt.laid() && r != null
				&& DepthClient.state().active() && DepthClient.state().tunnels() < 0;
		if (!on) {
			if (driving) { keys(mc.options, false, false); driving = false; }
			// Pausing keeps the progress; only these losses restart from shelter 1 and restart the
			// lamp hunt.
			if (r == null || !hunt.laid() || !DepthClient.state().active()) { mode = Mode.SWIM; next = 1; fetched = 0; }
			last = null;
			return;
		}
		driving = true;
		boolean slow = hunt.pilot() == 2;
		Vec3 c = p.position().add(0, p.getBbHeight() / 2.0f, 0); // middle of the body

		// Smoothed speed in blocks per second.
		if (last != null) speed += (p.position().distanceTo(last) * 20.0 - speed) * 0.2;
		last = p.position();
		// The slow pilot lets go of the keys once the smoothed speed reaches its slowed swim speed.
		boolean go = !slow || speed < SLOW * 3.92;

		// Skip shelters already eaten; past the last one, head for the hole.
		while (next <= 7 && next < hunt.eaten().length && hunt.eaten()[next] >= 0 && mode == Mode.SWIM) next++;
		if (next > 7 && mode == Mode.SWIM) mode = Mode.HOLE;
		modeTicks++;

		if (p.tickCount % 40 == 0) {
			Tremor.LOGGER.info(String.format(Locale.ROOT,
					"depth pilot: %s to shelter %d, at %.1f %.1f %.1f, speed %.2f, air %d, swimming %s, sprinting %s",
					mode, next, c.x, c.y, c.z, speed, p.getAirSupply(), p.isSwimming(), p.isSprinting()));
		}

		Options o = mc.options;
		// Pilot 7: go to the lamp spot of the first shelter and stay there.
		if (hunt.pilot() == 7) {
			int[] lamp = DepthShelter.chain(DepthClient.state().seed(), 1, r.x(2) - r.x(0), r.z(2) - r.z(0));
			Vec3 light = new Vec3(Math.floor(r.x(1)) + lamp[0] + 0.5, Math.floor(r.y(1)) + lamp[1] - 0.5,
					Math.floor(r.z(1)) + lamp[2] + 0.5);
			// Within 2.5 blocks both keys are let go and the camera is left alone.
			boolean there = c.distanceTo(light) < 2.5;
			if (!there) steer(p, light);
			keys(o, !there, !there);
			return;
		}

		// Get a lamp into the offhand before anything else.
		if (fetchLamp(mc, p, o)) return;

		switch (mode) {
			case SWIM -> {
				// Swim to the water under the shelter.
				Vec3 under = under(r, next);
				steer(p, under);
				keys(o, go, go);
				// Under it: rise into the pocket.
				if (Math.hypot(c.x - under.x, c.z - under.z) < 0.4 && Math.abs(c.y - under.y) < 1.5) set(Mode.RISE);
			}
			case RISE -> {
				Vec3 pocket = pocket(r, next);
				// Aiming three blocks above the eyes tilts the view upward so forward rises.
				steer(p, new Vec3(pocket.x, p.getEyeY() + 3, pocket.z));
				keys(o, go, go);
				// In the pocket, or after three seconds of trying: work out the air the next leg needs.
				if (p.getEyePosition().distanceTo(pocket) < AHEAD || modeTicks > 60) {
					keys(o, false, false);
					breathed = p.getAirSupply();
					// The leg gets 8 blocks of margin. For example, a 20-block leg becomes 28
					// blocks; 28 / 3.92 * 20 + 50 ≈ 192 ticks of air.
					double leg = under(r, next).distanceTo(next < 7 ? under(r, next + 1) : holeFront(r)) + 8;
					need = (int) Math.min(p.getMaxAirSupply(), leg / ((slow ? SLOW : 1.0) * 3.92) * 20 + SPARE);
					set(Mode.BREATHE);
				}
			}
			case BREATHE -> {
				keys(o, false, false);
				// Eyes under water again: rise once more.
				if (p.isEyeInFluid(FluidTags.WATER) && modeTicks > 20) { set(Mode.RISE); return; }
				// Sink once there is air enough; the slow pilot also waits a while longer.
				if (p.getAirSupply() >= need && (!slow || modeTicks >= 2 * breathed(need - breathed))) set(Mode.SINK);
			}
			case SINK -> {
				Vec3 under = under(r, next);
				steer(p, under.add(0, -3, 0.01));
				// In water swim down; in air sneak to drop back into it.
				boolean inAir = !p.isEyeInFluid(FluidTags.WATER);
				keys(o, go && !inAir, go && !inAir);
				// keys() always clears sneak, so sneak is set after it.
				o.keyShift.setDown(inAir);
				// Half a block above the water point, or 60 ticks, counts the shelter as done.
				if (c.y < under.y + 0.5 || modeTicks > 60) { next++; set(Mode.SWIM); }
			}
			case HOLE -> {
				// The way the wall faces, and the mouth of the hole in it.
				int[] n = DepthWall.facing(r);
				int h = r.hole();
				Vec3 mouth = new Vec3(Math.floor(r.x(h)) + .5, Math.floor(r.y(h)) + .5, Math.floor(r.z(h)) + .5);
				// Close means in front of the mouth and near its axis; then aim along the axis into the hole.
				Vec3 eye = p.getEyePosition();
				Vec3 axis = new Vec3(n[0], 0, n[1]);
				// along is the signed distance of the eyes past the mouth on the facing axis; off
				// is their sideways offset from that axis.
				double along = eye.subtract(mouth).dot(axis);
				Vec3 off = eye.subtract(mouth).subtract(axis.scale(along));
				boolean close = along > -8 && off.length() < 4;
				steer(p, close ? mouth.add(axis.scale(along + AHEAD)).add(0, 0.1, 0) : holeFront(r));
				// Slow while close counts as stuck; a few of those ticks back off before pushing again.
				stuck = close && speed < 1.0 ? stuck + 1 : stuck > 10 && stuck < 16 ? stuck + 1 : 0;
				boolean back = stuck > 10 && stuck < 16;
				keys(o, go && !back, go && !back);
				// Set after keys(), which clears the back key.
				o.keyDown.setDown(back);
				if (stuck > 0 && stuck % 40 == 0) Tremor.LOGGER.info("depth pilot: stuck at the hole, eyes {} {} {}, mouth {} {} {}",
						String.format(Locale.ROOT, "%.2f", eye.x), String.format(Locale.ROOT, "%.2f", eye.y),
						String.format(Locale.ROOT, "%.2f", eye.z), mouth.x, mouth.y, mouth.z);
			}
		}
	}

	/**
	 * A quarter of the air shortfall, never negative.
	 */
	private static int breathed(int more) { return Math.max(0, more) / 4;  }

	/** The air pocket over the shelter at index {@code i}. */
	private static Vec3 pocket(DepthRoute r, int i) {
		return new Vec3(Math.floor(r.x(i)) + 1, Math.floor(r.y(i)) + 1, Math.floor(r.z(i)) + 1);
	}

	/** The water below the shelter at index {@code i}. */
	private static Vec3 under(DepthRoute r, int i) {
		// Six blocks below the shelter's block.
		return new Vec3(Math.floor(r.x(i)) + 1, Math.floor(r.y(i)) - 1 - 5, Math.floor(r.z(i)) + 1);
	}

	/** A point four blocks in front of the hole. */
	private static Vec3 holeFront(DepthRoute r) {
		int[] n = DepthWall.facing(r);
		int h = r.hole();
		// The point sits against the facing, so steering to the mouth with along + AHEAD moves
		// into the hole.
		return new Vec3(Math.floor(r.x(h)) + .5 - n[0] * 4, Math.floor(r.y(h)) + .5, Math.floor(r.z(h)) + .5 - n[1] * 4);
	}

	private static void set(Mode m) { mode = m; modeTicks = 0; }

	/** Ticks spent trying to get a lamp into the offhand; the pilot gives up after 300. */
	private static int fetched;

	/**
	 * Gets a lamp into the offhand: selects one from the hotbar and swaps it over, or goes to the nearest lamp
	 * lying within reach. Returns true while it is busy with that, false once the offhand holds a lamp, after
	 * too many tries, or when no lamp is found.
	 */
	private static boolean fetchLamp(Minecraft mc, LocalPlayer p, Options o) {
		Item plain = TremorItems.LAMP.get();
		if (p.getOffhandItem().is(plain)) return false;
		// The counter is reset only in the off branch of tick(); after 300 ticks the route goes on
		// without a lamp.
		if (++fetched > 300) return false;
		// Select the hotbar lamp and press the swap key every few ticks.
		for (int i = 0; i < 9; i++) {
			if (p.getInventory().getItem(i).is(plain)) {
				keys(o, false, false);
				p.getInventory().selected = i;
				// Pressing only every sixth tick lets one swap land before the offhand check at
				// the top ends the loop.
				if (fetched % 6 == 0) KeyMapping.click(o.keySwapOffhand.getKey());
				return true;
			}
		}
		// None in the hotbar: go for the nearest lamp item nearby.
		List<ItemEntity> floating = mc.level.getEntitiesOfClass(ItemEntity.class,
				p.getBoundingBox().inflate(12.0), it -> it.getItem().is(plain));
		if (floating.isEmpty()) return false; // no lamp in reach: start without one
		floating.sort(Comparator.comparingDouble(it -> it.distanceToSqr(p)));
		steer(p, floating.get(0).position().add(0, 0.2, 0));
		keys(o, true, true);
		return true;
	}

	/**
	 * Every call also releases sneak and back; modes that need those keys set them afterward.
	 */
	private static void keys(Options o, boolean forward, boolean sprint) {
		o.keyUp.setDown(forward);
		o.keySprint.setDown(sprint);
		o.keyShift.setDown(false);
		o.keyDown.setDown(false);
	}

	/** Turns the view toward {@code at} by at most {@link #TURN} degrees. */
	private static void steer(LocalPlayer p, Vec3 at) {
		Vec3 to = at.subtract(p.getEyePosition());
		// Yaw 0 faces +z, and a negative pitch looks up, as Minecraft counts them.
		float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
		float pitch = (float) Math.toDegrees(-Math.atan2(to.y, Math.hypot(to.x, to.z)));
		float dy = Mth.wrapDegrees(yaw - p.getYRot());
		// wrapDegrees picks the shorter way round. Pitch needs no wrap, since both values lie
		// within ±90.
		p.setYRot(p.getYRot() + (float) Math.max(-TURN, Math.min(TURN, dy)));
		p.setXRot(p.getXRot() + (float) Math.max(-TURN, Math.min(TURN, pitch - p.getXRot())));
	}
}
