// Stand-in for Minecraft's DispenserBlock: a dispenser; projectile items it fires are registered with it.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DispenserBlock extends Block {
    /** The items a dispenser fires as projectiles. */
    public static final Set<Item> PROJECTILES = new HashSet<>();

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DispenserBlock> codec() {
        return simpleCodec(DispenserBlock::new);
    }

    public static void registerProjectileBehavior(ItemLike item) {
        PROJECTILES.add(item.asItem());
    }
}
