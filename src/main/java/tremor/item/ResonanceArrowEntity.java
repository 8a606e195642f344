/*
 * Defines the entity of a resonance arrow in flight, tied to the resonance arrow item when fired
 * and when picked up.
 */
package tremor.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The resonance arrow in flight; picking it up yields a resonance arrow item.
 */
public final class ResonanceArrowEntity extends Arrow {
    public ResonanceArrowEntity(final Level level, final LivingEntity shooter) {
        // Each constructor gives the arrow a new resonance arrow stack and no weapon stack.
        super(level, shooter, new ItemStack(TremorItems.RESONANCE_ARROW.get()), null);
    }

    public ResonanceArrowEntity(final Level level, final double x, final double y, final double z) {
        super(level, x, y, z, new ItemStack(TremorItems.RESONANCE_ARROW.get()), null);
    }

    /**
     * Builds a fresh stack on each call, so callers never share one.
     */
    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(TremorItems.RESONANCE_ARROW.get());
    }
}
