package tremor.item;

import java.util.function.Consumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The debug probe. Its use is all on the client: {@link #onUse} is handed whether the player sneaks,
 * and the client's probe tool does the rest.
 */
public final class DebugProbeItem extends Item {
    /** Set by the client's probe tool at start; until then, and on a server, a use does nothing. */
    public static Consumer<Boolean> onUse = sneaking -> {};

    public DebugProbeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) {
            onUse.accept(player.isShiftKeyDown());
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
