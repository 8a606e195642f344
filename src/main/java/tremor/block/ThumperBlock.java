package tremor.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.core.math.Vec3;
import tremor.entity.Traps;
import tremor.entity.TremorEntity;
import tremor.entity.TremorManager;
import tremor.network.TremorStepRipplePayload;
import tremor.sound.TremorSounds;

/**
 * A redstone-driven hammer. While powered it strikes once per cycle: sounds, ground particles,
 * a ripple sent to nearby players and triggered traps. After beating long enough it calls a
 * tremor up some distance away.
 */
public final class ThumperBlock extends Block implements EntityBlock {
    /**
     * The codec carries properties only; the beat timing lives in ThumperBlockEntity.
     */
    public static final MapCodec<ThumperBlock> CODEC = simpleCodec(ThumperBlock::new);
    /** The strike's position in time: 2 = cocked, 1 = on the drop, 0 = spent, re-arming. */
    public static final IntegerProperty HAMMER = IntegerProperty.create("hammer", 0, 2);

    /** Full cock-to-cock cycle, in ticks. */
    static final int STRIKE_TICKS = 40;
    /** Ripple source id used for thumper strikes. */
    public static final int THUMP_RING = -1;
    /** Number of chip particles around the strike. */
    private static final int CHIPS = 20;
    /** Range, in blocks, of players the strike's ripple is sent to. */
    private static final int RING_REACH = 64;

    public ThumperBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HAMMER, 2));
    }

    @Override
    protected MapCodec<ThumperBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HAMMER);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ThumperBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client-only: soft clicks while the hammer travels.
        return level.isClientSide ? (l, pos, s, be) -> ((ThumperBlockEntity) be).click() : null;
    }

    // Power already present at placement arms it.
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        // The same-block check keeps this thumper's own HAMMER updates from scheduling extra
        // ticks.
        if (!level.isClientSide && !oldState.is(this) && level.hasNeighborSignal(pos)) {
            level.scheduleTick(pos, this, 2);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        // Only a cocked hammer reacts to power. A change mid-cycle would start a second
        // overlapping cycle.
        if (!level.isClientSide && state.getValue(HAMMER) == 2 && level.hasNeighborSignal(pos)) {
            level.scheduleTick(pos, this, 2);
        }
    }

    /** Hammer cycle: cock while powered, strike, re-arm. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int phase = state.getValue(HAMMER);
        // The drop always finishes, even if power was lost after cocking.
        if (phase == 1) { // on the drop: strike, spend, wait out the re-arm
            // UPDATE_CLIENTS updates clients without notifying neighbours.
            level.setBlock(pos, state.setValue(HAMMER, 0), Block.UPDATE_CLIENTS);
            strike(level, pos, random);
            // The 32-tick drop plus this 8-tick re-arm make up STRIKE_TICKS (40).
            level.scheduleTick(pos, this, 8);
        } else if (level.hasNeighborSignal(pos)) { // still powered: cock
            level.setBlock(pos, state.setValue(HAMMER, 1), Block.UPDATE_CLIENTS);
            // The stroke time drives the client clicks and measures how long the beat has gone on.
            if (level.getBlockEntity(pos) instanceof ThumperBlockEntity thumper) thumper.begin(level.getGameTime());
            level.scheduleTick(pos, this, 32);
        } else if (phase == 0) { // signal gone: cocked and ready
            level.setBlock(pos, state.setValue(HAMMER, 2), Block.UPDATE_CLIENTS);
        }
    }

    /** The blow itself: sounds, particles, a ripple, traps and possibly a call. */
    private static void strike(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos under = pos.below();
        BlockState ground = level.getBlockState(under);
        // Pitch falls in 0.8 to 0.95; the mace sound plays at 0.7 of that, 0.56 to 0.665.
        float pitch = 0.8f + random.nextFloat() * 0.15f;
        level.playSound(null, pos, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.BLOCKS, 1.4f, pitch * 0.7f);
        level.playSound(null, pos, TremorSounds.THUMP.get(), SoundSource.BLOCKS, 2.5f, pitch);
        // The crater under the hammer, and chips leaping from a ring around it.
        if (!ground.isAir()) {
            // 6 to 11 particles of the block directly below.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    pos.getX() + 0.5, pos.getY() + 0.05, pos.getZ() + 0.5,
                    6 + random.nextInt(6), 0.45, 0.02, 0.45, 0.12);
        }
        for (int k = 0; k < CHIPS; k++) {
            // Each of the 20 chips keeps its own 18-degree slice, jittered up to 70% across it, so
            // the ring stays even.
            double angle = 2 * Math.PI * (k + 0.7 * random.nextDouble()) / CHIPS;
            double radius = 0.5 + 0.25 * random.nextDouble();
            double x = pos.getX() + 0.5 + Math.cos(angle) * radius;
            double z = pos.getZ() + 0.5 + Math.sin(angle) * radius;
            // Look up to four blocks down for the ground the chip leaps from.
            BlockPos top = BlockPos.containing(x, pos.getY() + 1, z);
            for (int dy = 0; dy < 4 && level.getBlockState(top).isAir(); dy++) top = top.below();
            BlockState s = level.getBlockState(top);
            // Chips appear at the top face plus 0.02, so only full-collision blocks give them a
            // surface to sit on.
            if (s.isAir() || s.is(TremorBlocks.NODE.get()) || !s.isCollisionShapeFullBlock(level, top)) continue;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                    x, top.getY() + 1.02, z, 1 + random.nextInt(2), 0, 0, 0, 0);
        }
        // Send the strike's ripple to nearby players.
        Vec3 foot = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // A null excluded player means every player within RING_REACH receives the ripple.
        PacketDistributor.sendToPlayersNear(level, null, foot.x(), foot.y(), foot.z(), RING_REACH,
                new TremorStepRipplePayload(THUMP_RING, foot, level.getGameTime(), 1f));
        Traps.struck(level, pos);
        // After a long enough beat, call a tremor.
        if (level.getBlockEntity(pos) instanceof ThumperBlockEntity thumper
                && thumper.calls(level.getGameTime())) {
            call(level, pos, random);
        }
    }

    /** Spawns one tremor 28 to 40 blocks away, unless the tremor limit is reached. */
    private static void call(ServerLevel level, BlockPos pos, RandomSource random) {
        // At the tremor limit nothing is spawned and the call is still spent, because calls()
        // already recorded it.
        if (TremorManager.runtimes(level).size()
                >= Difficulty.current().maxTremors(TremorConfig.COMMON.spawn.maxEntities.get())) return;
        // Up to 8 random spots are tried; if every spawn returns null, the call is lost silently.
        for (int tries = 0; tries < 8; tries++) {
            double a = random.nextDouble() * Math.PI * 2;
            // Distance in [28, 40) blocks from the thumper's centre, at the thumper's own height.
            double d = 28 + random.nextDouble() * 12;
            BlockPos at = BlockPos.containing(pos.getX() + 0.5 + Math.cos(a) * d,
                    pos.getY(), pos.getZ() + 0.5 + Math.sin(a) * d);
            TremorEntity risen = TremorManager.spawn(level, at, true, false);
            if (risen != null) {
                Tremor.LOGGER.info("Thumper at {} has beaten on for {} s: it calls tremor #{} up {} blocks off",
                        pos.toShortString(), 180, risen.instance(), Math.round(d));
                return;
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltips, TooltipFlag flag) {
        tooltips.add(Component.translatable("block.tremor.thumper.strikes").withStyle(ChatFormatting.GRAY));
        tooltips.add(Component.translatable("block.tremor.thumper.node").withStyle(ChatFormatting.GRAY));
    }
}
