// Stand-in for Minecraft's BlockBehaviour: a block's properties and the hooks the level calls on it.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
    }

    protected abstract MapCodec<? extends Block> codec();

    public Properties properties() {
        return properties;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos fromPos, boolean moved) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** A full cube, but air has no shape at all (the game's air block says so). */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.isAir() ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The caller's context is passed on, while Minecraft's default asks for the shape with an
        // empty context, so shapes that depend on context (a light block while one is held) do not
        // collide there.
        return hasCollision ? state.getShape(level, pos, ctx) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return getCollisionShape(state, level, pos, ctx);
    }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Water and air paths are always refused here; Minecraft allows water paths through water
        // and air paths wherever the collision shape is not a full block.
        return type == PathComputationType.LAND ? !state.isCollisionShapeFullBlock(null, BlockPos.ZERO) : false;
    }

    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float speed = state.getDestroySpeed(level, pos);
        if (speed == -1) {
            return 0;
        }
        int per = player.hasCorrectToolForDrops(state) ? 30 : 100;
        float dig = player.getDigSpeed(state, pos);
        return dig < 0 ? 0 : dig / speed / per;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    protected boolean canBeReplaced(BlockState state) {
        // Only the flag decides here, with no placing context; Minecraft also refuses when the
        // item being placed is this block's own item.
        return properties.replaceable;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos) {
        Block block = state.getBlock();
        // The drop is one item of the block unless loot is off or the block has no item; Minecraft
        // rolls the block's loot table instead.
        return properties.noLoot || block.asItem() == net.minecraft.world.item.Items.AIR ? List.of() : List.of(new ItemStack(block));
    }

    /** The block's own sound type. */
    protected SoundType getSoundType(BlockState state) {
        return soundType;
    }

    /** NeoForge's hook for a sound type that depends on the place; by default the block's own. */
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return getSoundType(state);
    }

    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState landState, LivingEntity entity, int particles) {
        return false;
    }

    public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) {
        return false;
    }

    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.lightEmission.applyAsInt(state);
    }

    /** The block's settings, as built where it is registered. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean isRandomlyTicking;
        boolean replaceable;
        boolean isAir;
        boolean noLoot;
        boolean requiresCorrectToolForDrops;
        boolean canOcclude = true;
        boolean liquid;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float friction = 0.6F;
        float speedFactor = 1;
        float jumpFactor = 1;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = block.properties, c = new Properties();
            c.destroyTime = p.destroyTime;
            c.explosionResistance = p.explosionResistance;
            c.hasCollision = p.hasCollision;
            c.isRandomlyTicking = p.isRandomlyTicking;
            c.replaceable = p.replaceable;
            c.isAir = p.isAir;
            c.noLoot = p.noLoot;
            c.requiresCorrectToolForDrops = p.requiresCorrectToolForDrops;
            c.canOcclude = p.canOcclude;
            c.liquid = p.liquid;
            c.soundType = p.soundType;
            c.lightEmission = p.lightEmission;
            c.friction = p.friction;
            c.speedFactor = p.speedFactor;
            c.jumpFactor = p.jumpFactor;
            return c;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        public Properties strength(float both) {
            return strength(both, both);
        }

        public Properties instabreak() {
            return strength(0);
        }

        public Properties lightLevel(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLoot = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties mapColor(net.minecraft.world.level.material.MapColor color) {
            // The colour is ignored here; Minecraft keeps it for maps.
            return this;
        }

        public Properties dynamicShape() {
            // Ignored here; Minecraft marks the block's shape as not cached.
            return this;
        }
    }

    /** The state-dependent half of a block: what BlockState answers. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return tag.contains(owner);
        }

        public boolean isAir() {
            return owner.properties().isAir;
        }

        public boolean hasBlockEntity() {
            return owner instanceof net.minecraft.world.level.block.EntityBlock;
        }

        public boolean canBeReplaced() {
            return owner.canBeReplaced(asState());
        }

        public boolean liquid() {
            return owner.properties().liquid;
        }

        public boolean canOcclude() {
            return owner.properties().canOcclude;
        }

        public boolean isSolid() {
            return !isAir() && !liquid() && !owner.properties().replaceable && owner.properties().hasCollision;
        }

        public boolean blocksMotion() {
            // Cobweb and bamboo sapling get no exception here; in Minecraft they never block
            // motion.
            return isSolid();
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties().destroyTime;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties().requiresCorrectToolForDrops;
        }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return owner.getDestroyProgress(asState(), player, level, pos);
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return owner.getShape(asState(), level, pos, ctx);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return owner.getCollisionShape(asState(), level, pos, ctx);
        }

        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) {
            return owner.getBlockSupportShape(asState(), level, pos);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            VoxelShape s = getCollisionShape(level, pos);
            return !s.isEmpty() && s.toAabbs().size() == 1 && s.min(Direction.Axis.X) <= 0 && s.min(Direction.Axis.Y) <= 0
                    && s.min(Direction.Axis.Z) <= 0 && s.max(Direction.Axis.X) >= 1 && s.max(Direction.Axis.Y) >= 1
                    && s.max(Direction.Axis.Z) >= 1;
        }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return canOcclude() && isCollisionShapeFullBlock(level, pos);
        }

        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            VoxelShape s = getBlockSupportShape(level, pos);
            if (s.isEmpty()) {
                return false;
            }
            Direction.Axis a = face.getAxis();
            boolean reaches = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? s.max(a) >= 1 : s.min(a) <= 0;
            // Requiring a full collision cube differs from Minecraft, which only needs the support
            // shape to fill the face: eight snow layers give a full support box but a 14-high
            // collision box, so their top is sturdy in Minecraft and not here.
            return reaches && isCollisionShapeFullBlock(level, pos);
        }

        public RenderShape getRenderShape() {
            return owner.getRenderShape(asState());
        }

        /** A number fixed for the place, from which models pick their variants. */
        public long getSeed(BlockPos pos) {
            long l = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
            l = l * l * 42317861L + l * 11L;
            return l >> 16;
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public SoundType getSoundType() {
            return owner.getSoundType(asState());
        }

        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
            return owner.getSoundType(asState(), level, pos, entity);
        }

        public int getLightEmission() {
            return owner.getLightEmission(asState(), null, null);
        }

        public int getLightEmission(BlockGetter level, BlockPos pos) {
            return owner.getLightEmission(asState(), level, pos);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public void entityInside(Level level, BlockPos pos, Entity entity) {
            owner.entityInside(asState(), level, pos, entity);
        }

        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) {
            owner.onPlace(asState(), level, pos, old, moved);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) {
            owner.onRemove(asState(), level, pos, newState, moved);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moved) {
            owner.neighborChanged(asState(), level, pos, neighbor, from, moved);
        }

        public List<ItemStack> getDrops(ServerLevel level, BlockPos pos) {
            return owner.getDrops(asState(), level, pos);
        }
    }
}
