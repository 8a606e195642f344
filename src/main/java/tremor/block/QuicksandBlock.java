/*
 * Makes a block that draws nothing of its own and defers to its block entity for everything else.
 * The collision height comes from the entity's softness, looked up in a table of precomputed
 * boxes. Sounds and running and landing particles come from the stored original block state.
 * Support and outline shapes stay a full cube whatever the softness. Entities whose feet are
 * inside are slowed, and the block can neither be mined nor pathed through. The static original
 * helper falls back to air when no quicksand entity is present, and each caller then uses its own
 * default.
 */
package tremor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible stand-in for another block: its collision thins out with softness, and its
 * sounds and particles are borrowed from the block it stands in for.
 */
public final class QuicksandBlock extends Block implements EntityBlock {

    public static final MapCodec<QuicksandBlock> CODEC = simpleCodec(QuicksandBlock::new);

    /**
     * Passed to makeStuckInBlock, which scales the entity's motion by this vector: horizontal
     * movement by 0.4 and vertical by 1.5.
     */
    private static final Vec3 HOLD = new Vec3(0.4, 1.5, 0.4);

    /** Index = softness in 32nds; 0 is a full cube, 32 has no collision at all. */
    private static final VoxelShape[] SHAPES = new VoxelShape[32 + 1];

    static {
        // Each step of softness lowers the box top by half a pixel, since 16 * s / 32 equals s /
        // 2. Softness 8 gives a height of 12 pixels (three quarters of a block), and softness 31
        // leaves half a pixel.
        for (int s = 0; s < 32; s++) {
            SHAPES[s] = Block.box(0, 0, 0, 16, 16 - 16.0 * s / 32, 16);
        }
        // The last slot holds the empty shape, so full softness leaves nothing to stand on.
        SHAPES[32] = Shapes.empty();
    }

    public QuicksandBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Returns the state kept by the quicksand entity at pos. When no entity or one of another type
     * is there, it returns air, which the callers here treat as no original.
     */
    public static BlockState original(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof QuicksandBlockEntity be
                ? be.original() : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected MapCodec<QuicksandBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuicksandBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Modelless; what is seen comes from the original block.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Indexes SHAPES directly and relies on the entity keeping softness within 0 to 32.
        // Without a quicksand entity the block collides as a full cube.
        return level.getBlockEntity(pos) instanceof QuicksandBlockEntity be
                ? SHAPES[be.softness()] : Shapes.block();
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.block(); // full support for blocks resting on it
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.block(); // crosshair + outline afford it whole
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Returning false for every computation type keeps mobs from routing through the block,
        // whatever its current softness.
        return false;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Holds entities whose feet are within this block.
        if (entity.getY() < pos.getY() + 1 && entity.getY() >= pos.getY()) {
            // With pos.y = 64, feet from 64.0 up to just below 65.0 are held. An entity standing
            // on top at 65.0 is not.
            entity.makeStuckInBlock(state, HOLD);
        }
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return 0; // cannot be mined
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean harvest, FluidState fluid) {
        // Returning false reports the block as not removed, which matches the zero destroy
        // progress.
        return false;
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        BlockState original = original(level, pos);
        // An air original means none was set, so the block's own registered sound is used.
        return original.isAir() ? super.getSoundType(state, level, pos, entity)
                : original.getSoundType(level, pos, entity);
    }

    @Override
    public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) {
        BlockState original = original(level, pos);
        if (!original.isAir()) {
            Vec3 velocity = entity.getDeltaMovement();
            // Spawns one particle of the original block per call, spread across the entity's
            // width. It is thrown against the entity's horizontal motion at four times the speed,
            // with a fixed 1.5 upward. For example, moving +0.2 in x gives an x speed of -0.8.
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, original),
                    entity.getX() + (level.getRandom().nextDouble() - 0.5) * entity.getBbWidth(),
                    entity.getY() + 0.1,
                    entity.getZ() + (level.getRandom().nextDouble() - 0.5) * entity.getBbWidth(),
                    velocity.x * -4, 1.5, velocity.z * -4);
        }
        // Returning true reports the effect as handled even when the original is air, so this
        // invisible block adds no default particles of its own.
        return true;
    }

    @Override
    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState landState, LivingEntity entity, int particles) {
        BlockState original = original(level, pos);
        if (!original.isAir()) {
            // The count is the particles value supplied by the caller, sent with no offset spread
            // and a speed of 0.15.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, original),
                    entity.getX(), entity.getY(), entity.getZ(), particles, 0, 0, 0, 0.15);
        }
        return true;
    }
}
