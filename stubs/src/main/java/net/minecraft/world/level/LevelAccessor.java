// Stand-in for Minecraft's LevelAccessor: a level that can be changed and asked for entities.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean moving);

    boolean destroyBlock(BlockPos pos, boolean drop);

    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test);

    /**
     * This and the class form below let every entity through, unlike Minecraft, whose two-argument
     * forms leave out spectators.
     */
    default List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test);

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    long getGameTime();

    net.minecraft.util.RandomSource getRandom();

    net.minecraft.server.MinecraftServer getServer();
}
