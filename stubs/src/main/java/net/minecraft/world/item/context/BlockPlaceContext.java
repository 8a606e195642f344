// Stand-in for Minecraft's BlockPlaceContext: where a block item is being placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Player player, InteractionHand hand, BlockHitResult hit) {
        super(player, hand, hit);
    }

    public BlockPos getClickedPos() {
        BlockPos at = super.getClickedPos();
        // Uses canBeReplaced() without context; Minecraft passes this context, so the held item
        // counts.
        return getLevel().getBlockState(at).canBeReplaced() ? at : at.relative(getClickedFace());
    }
}
