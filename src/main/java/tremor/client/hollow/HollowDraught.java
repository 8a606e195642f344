package tremor.client.hollow;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.network.TremorHollowDraughtPayload;
import tremor.network.TremorHollowStatePayload;
import tremor.sound.TremorSounds;

/**
 * The air moving through the open door — the client side of a
 * {@link tremor.network.TremorHollowDraughtPayload}.
 *
 * <p>Two things make the same claim. A thin constant noise at the mouth ({@link Air},
 * a tickable so it fades rather than clicking off) says there is air moving out there.
 * Motes — particles — drift along the path cells, so the air is <i>seen</i> as well
 * as heard.
 *
 * <p>It is entirely client-side and derives the mouth and the player's distance to it
 * from the latest payload, so a changed event or a left server needs no extra handling.
 */
public final class HollowDraught {

	/** Beyond this many blocks of the mouth, no motes — keeps the effect near the door. */
	static final double REACH = 9.0;
	/** Motes per client tick at full presence, before the particle-setting cut. */
	static final double RATE = 0.7;
	static final double SPREAD = 5.0;

	private static int event;
	private static List<BlockPos> cells = List.of();
	private static Air air;

	private HollowDraught() {
	}

	public static void accept(TremorHollowDraughtPayload payload) {
		event = payload.event();
		cells = payload.cells();
	}

	/** Called from the client tick: drives the noise volume and emits the motes. */
	public static void onClientTick(ClientTickEvent.Post tick) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		LocalPlayer player = mc.player;
		TremorHollowStatePayload state = ClientHollow.state();
		// The event check ignores a draught whose event is not the current state's; three cells
		// are needed because the outward direction reads index 2.
		boolean live = level != null && player != null && state != null
				&& state.event() == event && cells.size() >= 3 && HollowPaths.on() && !mc.isPaused();
		BlockPos mouth = live ? cells.get(0) : null;
		double distance = live
				? Math.sqrt(player.distanceToSqr(mouth.getX() + 0.5, mouth.getY() + 1, mouth.getZ() + 0.5))
				: Double.MAX_VALUE;

		// Drop a loop that died naturally or belongs to a level the player left.
		if (air != null && (air.isStopped() || air.level != level)) {
			air = null;
		}
		// Only one loop at a time: when the mouth moves, the old loop fades to 0 and stops, and a
		// later tick starts one at the new mouth.
		if (air == null && live && distance < REACH * 1.5) {
			air = new Air(level, mouth);
			mc.getSoundManager().play(air); // starts at volume 0; its own tick fades it in
		}
		if (air != null) {
			// On the live mouth, louder the closer the player is; off it (different event,
			// no draught) it fades out and stops of its own accord.
			air.target = live && air.mouth.equals(mouth) ? Math.max(0, 1 - distance / (REACH * 1.5)) : 0;
		}

		if (!live || distance > REACH) {
			return;
		}
		// Respect the particle-quality setting.
		ParticleStatus setting = mc.options.particles().get();
		double share = setting == ParticleStatus.ALL ? 1 : setting == ParticleStatus.DECREASED ? 0.5 : 0;
		RandomSource random = level.random;
		// At full setting this runs from 0.7 motes per tick at the mouth down to 0.28 at REACH.
		double expected = RATE * share * (0.4 + 0.6 * (1 - distance / REACH));
		// Adding a uniform random value before flooring gives a whole count whose mean is
		// expected: 0.35 spawns one mote on 35% of ticks.
		int count = (int) Math.floor(expected + random.nextDouble());
		// Outward direction: from the third cell towards the mouth.
		BlockPos in = cells.get(2);
		double outX = mouth.getX() - in.getX(), outZ = mouth.getZ() - in.getZ();
		// The floor avoids dividing by zero when the third cell lies straight above or below the
		// mouth.
		double len = Math.max(1e-6, Math.sqrt(outX * outX + outZ * outZ));
		outX /= len;
		outZ /= len;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int i = 0; i < count; i++) {
			// Spawn in a cone in front of the opening.
			double angle = (random.nextDouble() * 2 - 1) * 1.3;
			double r = 1.2 + random.nextDouble() * 3.8;
			double cos = Math.cos(angle), sin = Math.sin(angle);
			double x = mouth.getX() + 0.5 + (outX * cos - outZ * sin) * r;
			double z = mouth.getZ() + 0.5 + (outZ * cos + outX * sin) * r;
			double y = mouth.getY() + 0.15 + random.nextDouble() * 1.7;
			pos.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
			if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
				mc.particleEngine.add(new Mote(level, x, y, z, cells, random));
			}
		}
	}

	/** One particle of the air: spawned in front of the mouth, drawn along the path cells. */
	private static final class Mote extends TextureSheetParticle {
		private final List<BlockPos> path;
		private final double height;
		private final float peak;
		private final float grey;
		private double glow;
		private int next;
		private double speed;
		private boolean leaving;
		private int leftAt;

		Mote(ClientLevel level, double x, double y, double z, List<BlockPos> path, RandomSource random) {
			super(level, x, y, z);
			// Vanilla's generic particle sprite, looked up in the particle atlas.
			setSprite(((TextureAtlas) Minecraft.getInstance().getTextureManager()
					.getTexture(TextureAtlas.LOCATION_PARTICLES))
					.getSprite(ResourceLocation.withDefaultNamespace("generic_0")));
			// Keeps the list it was spawned with; accept replaces the field rather than this
			// reference.
			this.path = path;
			// Height above the path cells, fixed by the spawn height relative to the mouth.
			this.height = y - path.get(0).getY();
			this.lifetime = 400; // an upper bound; a mote normally leaves and is removed first
			this.quadSize = 0.055f + random.nextFloat() * 0.012f;
			// Air, not ink: a near-grey that the line glow warms.
			this.grey = 0.82f + random.nextFloat() * 0.1f;
			setColor(grey, grey * 0.96f, grey * 0.9f);
			this.peak = 0.55f + random.nextFloat() * 0.3f;
			this.alpha = 0;
			this.speed = 0.015 + random.nextDouble() * 0.01;
			// Velocity is set every tick while following the path; with friction 1 a leaving mote
			// drifts on at its last velocity.
			this.friction = 1f;
			this.gravity = 0; // no air falls — particle gravity would sink every mote
			this.hasPhysics = false;
		}

		@Override
		public void tick() {
			if (!leaving) {
				BlockPos to = path.get(next);
				double tx = to.getX() + 0.5 - x, ty = to.getY() + height - y, tz = to.getZ() + 0.5 - z;
				double d = Math.sqrt(tx * tx + ty * ty + tz * tz);
				if (d < 0.6) {
					next++;
					// After a few cells, or at the end of the path, the mote disperses.
					if (next >= path.size() || next > 5) {
						leaving = true;
						leftAt = age;
					}
				} else {
					// Heading for the first cell it speeds up as it closes in; past that
					// it follows the path at a steady pace.
					double pull = next > 0 ? 0.11 : 0.015 + 0.06 / Math.max(1, d);
					speed += (pull - speed) * 0.08;
					xd = tx / d * speed + (random.nextDouble() - 0.5) * 0.008;
					yd = ty / d * speed + (random.nextDouble() - 0.5) * 0.006;
					zd = tz / d * speed + (random.nextDouble() - 0.5) * 0.008;
				}
			}
			// Matches the 12-tick fade-out, so removal comes at zero alpha.
			if (leaving && age - leftAt > 12) {
				remove();
			}
			super.tick();
			// On a line the shared pulse glow lifts the mote towards the line's warm white.
			glow = HollowPulseFloor.glow(x, y - height + 0.5, z, level.getGameTime());
			setColor(
					(float) (grey + (0.86 - grey) * glow),
					(float) (grey * 0.96 * (1 - 0.75 * glow)),
					(float) (grey * 0.9 * (1 - 0.7 * glow)));
			// Fade in over 10 ticks, and out over 12 once leaving.
			float in = Math.min(1f, age / 10f);
			float out = leaving ? Math.max(0f, 1f - (age - leftAt) / 12f) : 1f;
			this.alpha = peak * in * out;
		}

		@Override
		protected int getLightColor(float partialTick) {
			// On the line a mote is as bright as the pulse, off it this is the ordinary
			// world light.
			int light = super.getLightColor(partialTick);
			int heart = (int) Math.round(15 * glow) << 4;
			// Keeps the sky-light bits and raises only the block-light half; a full glow gives 15
			// << 4 = 240, the brightest block light.
			return light & ~0xFFFF | Math.max(light & 0xFFFF, heart);
		}

		@Override
		public ParticleRenderType getRenderType() {
			return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
		}
	}

	/** The looping draught noise at the mouth; its volume follows the player's proximity. */
	private static final class Air extends AbstractTickableSoundInstance {
		private final ClientLevel level;
		private final BlockPos mouth;
		private double target;
		private double gain;

		Air(ClientLevel level, BlockPos mouth) {
			super(TremorSounds.DRAUGHT.get(), SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
			this.level = level;
			this.mouth = mouth;
			this.looping = true;
			this.delay = 0;
			this.volume = 0;
			// Locational (not relative), so attenuation places it at the mouth.
			this.x = mouth.getX() + 0.5;
			this.y = mouth.getY() + 1;
			this.z = mouth.getZ() + 0.5;
		}

		@Override
		public void tick() {
			// Eases 5% of the gap per tick; from silence about 64% is reached after 20 ticks.
			gain += (target - gain) * 0.05; // swell and recede, never switch
			this.volume = (float) (0.35 * gain);
			// Once stopped, the client tick drops this loop.
			if (target == 0 && gain < 0.005) {
				stop();
			}
		}

		@Override
		public boolean canStartSilent() {
			return true; // it starts at volume 0 and fades in
		}
	}
}
