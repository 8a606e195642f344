package tremor.effect;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's mob effects. Resonance makes crouching players still give off steps and makes mobs now and then lose their
 * target and look away.
 */
public final class TremorEffects {

    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "tremor");

    public static final DeferredHolder<MobEffect, MobEffect> RESONANCE =
            EFFECTS.register("resonance", Resonance::new);

    /** Resonance lasts seven seconds. */
    public static final int RESONANCE_TICKS = 140;

    /** Chance per applied tick that a mob loses its target. */
    static final float LOSE_TARGET_CHANCE = 0.35F;

    /** Ticks between two applications of the effect. */
    static final int RINGING_STEP_TICKS = 10;

    private TremorEffects() {
    }

    public static void register(IEventBus modBus) {
        EFFECTS.register(modBus);
    }

    /** Each player's position and tick at the last application. */
    private static final Map<Player, Last> LAST = new WeakHashMap<>();

    private record Last(Vec3 at, int tick) {
    }

    private static final class Resonance extends MobEffect {
        Resonance() {
            super(MobEffectCategory.HARMFUL, 0xB57CF0);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Duration counts down, so this fires every 10 ticks, twice a second.
            return duration % RINGING_STEP_TICKS == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.level().isClientSide()) return true; // server side only
            // A crouching player who still moves on the ground gives off steps anyway.
            if (entity instanceof Player player) {
                // put hands back the previous sample and stores the current one in the same step.
                Last before = LAST.put(player, new Last(player.position(), player.tickCount));
                // no earlier sample, or one more than a second old, gives no movement to compare
                boolean fresh = before == null || player.tickCount - before.tick() <= 0 || player.tickCount - before.tick() > 20;
                if (player.isCrouching() && player.onGround() && !fresh
                        && before.at().subtract(player.position()).horizontalDistance() > .15) {
                    player.level().gameEvent(player, GameEvent.STEP, player.position());
                }
            }
            // Samples 10 ticks apart land in alternate halves of the 20-tick cycle, so only every
            // other application passes: about once a second, at 35 %.
            if (entity instanceof Mob mob && mob.tickCount % 20 < RINGING_STEP_TICKS
                    && mob.getRandom().nextFloat() < LOSE_TARGET_CHANCE) {
                mob.setTarget(null);      // drop the target
                mob.getNavigation().stop();// stop following the current path
                // A random turn of up to 120 degrees either way from the current facing.
                float yaw = mob.getYRot() + (mob.getRandom().nextFloat() - .5f) * 240f;
                // A point 4 blocks away along that yaw; -sin for X and cos for Z follow
                // Minecraft's yaw, where 0 faces +Z.
                mob.getLookControl().setLookAt( // look off in a random direction
                        mob.getX() - Math.sin(Math.toRadians(yaw)) * 4,
                        mob.getEyeY(),
                        mob.getZ() + Math.cos(Math.toRadians(yaw)) * 4);
            }
            return true;
        }
    }
}
