package tremor.wasteland;

import com.mojang.math.Transformation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.depth.Depth;
import tremor.depth.TrialRules;
import tremor.entity.Belly;
import tremor.fluid.TremorFluids;
import tremor.sound.TrialCues;

// The devouring: items dropped during a trial sink away after a short rest,
// and ender pearls landing in the wasteland outside the oil are eaten by a
// small hill of ground blocks. Both are shown with item and block displays
// whose poses are stepped by interpolation.
public final class Swallowing {

    // ── the tempo ──
    static final int REST_TICKS = 20;
    static final float SINK = 0.8F;
    static final float DEEP = 6.0F;
    static final int SINK_TICKS = 24;
    static final int DEEP_TICKS = 60;

    static final int RISE = 6;
    static final int EAT = 5;
    static final int HOLD = 6;
    static final int FALL = 18;

    // ── dropped things ──
    private static final List<ItemEntity> LOOSE = new ArrayList<>();

    private static final class Shown {
        final Display display;
        final ArrayDeque<Move> moves = new ArrayDeque<>();
        long goneAt;
        Shown(Display display) { this.display = display; }
    }
    // Every shown display with its pending moves, kept until it is gone.
    // Moves are applied in the server tick once their time has come.
    private static final List<Shown> SHOWN = new ArrayList<>();

    private record Move(long at, Transformation pose, int ticks) {}

    private Swallowing() {}

    public static void onEntityJoin(EntityJoinLevelEvent join) {
        if (join.getLevel().isClientSide() || !(join.getEntity() instanceof ItemEntity item)) return;
        if (!TrialRules.in(join.getLevel())) return;
        if (TrialRules.own(item.getItem())) return;
        LOOSE.add(item);
    }

    // Pearls landing in the wasteland outside the oil are eaten instead of teleporting.
    public static void onPearlLand(EntityTeleportEvent.EnderPearl landing) {
        ThrownEnderpearl pearl = landing.getPearlEntity();
        if (!(pearl.level() instanceof ServerLevel level)) return;
        if (!Wasteland.is(level) || inOil(level, pearl.getX(), pearl.getY(), pearl.getZ())) return;
        // Cancelling the event keeps the pearl from teleporting its thrower.
        landing.setCanceled(true);
        hill(level, pearl.getX(), pearl.getY(), pearl.getZ());
        Tremor.LOGGER.info("wasteland: a pearl eaten at {} {} {}",
            (int) Math.floor(pearl.getX()), (int) Math.floor(pearl.getY()),
            (int) Math.floor(pearl.getZ()));
    }

    // Whether the point or the spot just below it is oil, or the column lies in a lake.
    private static boolean inOil(ServerLevel level, double x, double y, double z) {
        for (BlockPos around : new BlockPos[]{BlockPos.containing(x, y, z),
                BlockPos.containing(x, y - 0.5, z)}) {
            BlockState state = level.getBlockState(around);
            if (state.is(TremorBlocks.OIL_BED.get()) || state.getFluidState().is(TremorFluids.OIL_TAG)) {
                return true;
            }
        }
        return Wasteland.inLake(x, z);
    }

    // ── the tempo, once per server tick ──
    public static void onServerTick(ServerTickEvent.Post tick) {
        // Dropped things wait out their rest before sinking.
        LOOSE.removeIf(item -> {
            // Items that are gone, or no longer in a trial level, stop being tracked without
            // sinking.
            if (item.isRemoved() || !TrialRules.in(item.level())) return true;
            boolean deep = Depth.is(item.level());
            if (item.tickCount < REST_TICKS) return false;
            // The deep swallows as soon as the rest is over; the surface waits
            // for ground or fluid, with a timeout so nothing floats forever.
            if (!deep && !item.onGround() && !item.isInFluidType() && item.tickCount < 200) return false;
            // The cast holds because onEntityJoin never records client-side items.
            swallow((ServerLevel) item.level(), item, deep, false);
            return true;
        });
        SHOWN.removeIf(s -> {
            if (s.display.isRemoved()) return true;
            long now = s.display.level().getGameTime();
            // Every move that has come due is applied in turn, so if several fall in one tick, the
            // last one wins.
            while (!s.moves.isEmpty() && s.moves.peek().at() <= now) {
                Move move = s.moves.poll();
                retag(s.display, t -> pose(t, move.pose(), move.ticks()));
            }
            if (now >= s.goneAt) {
                s.display.discard();
                return true;
            }
            return false;
        });
    }

    public static void onServerStopped(ServerStoppedEvent stopped) {
        // The static lists would otherwise keep entities from a stopped server.
        LOOSE.clear();
        SHOWN.clear();
    }

    // Items taken into the lair always go into the belly.
    public static void intoLair(ServerLevel level, ItemEntity item) {
        swallow(level, item, false, true);
    }

    // ── an item sinks: a surface drop, a drop in the deep, or one taken into the lair ──
    private static void swallow(ServerLevel level, ItemEntity item, boolean deep, boolean lair) {
        // The stack is copied before the item is discarded, because the display and the belly
        // still need it afterwards.
        ItemStack stack = item.getItem().copy();
        CompoundTag data = item.getPersistentData();
        // Lair items always go to the belly, even without a dropper, in which case the owner
        // passed on is null. Other items go there only when tagged with a dropper.
        boolean own = lair || data.hasUUID("tremor:dropped_by");
        if (own) Belly.keep(level, stack,
            data.hasUUID("tremor:dropped_by") ? data.getUUID("tremor:dropped_by") : null);
        item.discard();

        // Up to ±0.3 rad of tilt so no two sinkings look alike.
        float tilt = (level.random.nextFloat() - 0.5F) * 0.6F;
        Shown s = show(level, EntityType.ITEM_DISPLAY, item.getX(), item.getY() + 0.2, item.getZ(),
            t -> {
                t.put("item", stack.save(level.registryAccess()));
                t.putString("item_display", "ground");
                t.putString("billboard", "vertical");
            },
            pose(0, 0, new Quaternionf(), 1.0F));
        long now = level.getGameTime();
        Quaternionf askew = new Quaternionf().rotationZ(tilt);
        if (deep) {
            // Sinks, turns further and shrinks away.
            s.moves.add(new Move(now + 1, pose(0, -SINK * 4.5F, askew, 0.8F), 36));
            // pose() copies the quaternion, so rotating askew in place here leaves the move above
            // unchanged. Together they turn the item by 3 × tilt, up to ±0.9 rad.
            s.moves.add(new Move(now + 1 + 36, pose(0, -DEEP, askew.rotateZ(tilt * 2), 0.2F), 24));
            // The two moves last 36 + 24 = 60 = DEEP_TICKS and end at now + 61. The display is
            // dropped one tick later.
            s.goneAt = now + 2 + DEEP_TICKS;
        } else {
            s.moves.add(new Move(now + 1, pose(0, -SINK, askew, 1.0F), SINK_TICKS));
            // The sink runs from now + 1 to now + 1 + SINK_TICKS, and the display is dropped one
            // tick after it ends.
            s.goneAt = now + 2 + SINK_TICKS;
            // Block dust over solid ground, ink over fluid or air.
            BlockState under = level.getBlockState(BlockPos.containing(
                item.getX(), item.getY() - 0.2, item.getZ()));
            if (item.isInFluidType() || under.isAir() || !under.getFluidState().isEmpty()) {
                level.sendParticles(ParticleTypes.SQUID_INK, item.getX(), item.getY() + 0.2,
                    item.getZ(), 3, 0.15, 0.05, 0.15, 0.02);
            } else {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    item.getX(), item.getY() + 0.1, item.getZ(), 6, 0.15, 0.05, 0.15, 0.02);
            }
            TrialCues.swallows(level, item.getX(), item.getY(), item.getZ());
        }

        Tremor.LOGGER.info("trial: {} {} sinks at {} {} {}{}",
            stack.getCount(), stack.getHoverName().getString(),
            (int) Math.floor(item.getX()), (int) Math.floor(item.getY()),
            (int) Math.floor(item.getZ()), own ? ", into the belly" : ", eaten");
    }

    // ── a pearl is eaten by a small hill of ground blocks ──
    private static void hill(ServerLevel level, double px, double py, double pz) {
        RandomSource random = level.random;
        long now = level.getGameTime();
        int cx = (int) Math.floor(px);
        int cz = (int) Math.floor(pz);

        // Middle first, then 3-5 of the eight neighbors in random order.
        List<int[]> cells = new ArrayList<>(List.of(new int[]{cx, cz}));
        List<int[]> round = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) round.add(new int[]{cx + dx, cz + dz});
            }
        }
        // Collections.shuffle needs a java.util.Random, so one is seeded from the level's random
        // source.
        Collections.shuffle(round, new Random(random.nextLong()));
        cells.addAll(round.subList(0, 3 + random.nextInt(3)));

        double middleTop = 0;
        for (int i = 0; i < cells.size(); i++) {
            int x = cells.get(i)[0];
            int z = cells.get(i)[1];
            double ground = ShoreCaches.ground(level, x + 0.5, z + 0.5);
            // The middle block rises 0.75 to 1.05 and the others 0.2 to 0.65, so the middle always
            // stands tallest.
            float high = i == 0 ? 0.75F + 0.3F * random.nextFloat()
                : 0.2F + 0.45F * random.nextFloat();
            float tilt = (random.nextFloat() - 0.5F) * 0.12F;
            BlockState state = WastelandScene.groundAt(x, z);
            // A small random delay and fall time per block.
            int wait = random.nextInt(3);
            int fall = FALL + random.nextInt(8);

            Shown s = show(level, EntityType.BLOCK_DISPLAY, x, ground, z,
                t -> t.put("block_state", NbtUtils.writeBlockState(state)),
                block(-1.05F, 0));
            // Rise out of the ground, then sink back after the pearl is eaten.
            s.moves.add(new Move(now + 1 + wait, block(high - 1, tilt), RISE));
            // Blocks start falling at now + 18 + wait, after the pearl is gone at now + 2 + RISE +
            // EAT = now + 13.
            s.moves.add(new Move(now + 1 + RISE + EAT + RISE + wait,
                block(-1.05F, -tilt), fall));
            // The fall ends at now + 18 + wait + fall, and the display is dropped two ticks later,
            // between now + 38 and now + 47.
            s.goneAt = now + 3 + RISE + EAT + RISE + wait + fall;

            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                x + 0.5, ground + 0.1, z + 0.5, 6, 0.3, 0.05, 0.3, 0.05);
            // The block's top ends at ground + high, because block() shifts the unit cube by high
            // - 1.
            if (i == 0) middleTop = ground + high;
        }

        // The pearl rises to the middle block's top, then shrinks away as it is eaten.
        float up = (float) (middleTop - py);
        Shown pearl = show(level, EntityType.ITEM_DISPLAY, px, py, pz,
            t -> {
                t.put("item", new ItemStack(Items.ENDER_PEARL).save(level.registryAccess()));
                t.putString("item_display", "ground");
                t.putString("billboard", "center");
            },
            pose(0, 0, new Quaternionf(), 1.0F));
        // The translation is relative to the display at py, so the pearl rises to 0.1 above the
        // middle block's top, then sinks to 0.45 below it while scaling to 0.6.
        pearl.moves.add(new Move(now + 1, pose(0, up + 0.1F, new Quaternionf(), 1.0F), RISE));
        pearl.moves.add(new Move(now + 1 + RISE, pose(0, up - 0.45F, new Quaternionf(), 0.6F), EAT));
        pearl.goneAt = now + 2 + RISE + EAT;

        // One break sound of the middle cell's ground block.
        level.playSound(null, px, py, pz,
            WastelandScene.groundAt(cx, cz).getSoundType().getBreakSound(), SoundSource.BLOCKS, 0.8F, 0.6F);
        TrialCues.swallows(level, px, py, pz);
    }

    // A block display tilted about its own center and shifted down by dy.
    private static Transformation block(float dy, float tilt) {
        // Rotate, then move back so the cube's center stays in place.
        Quaternionf q = new Quaternionf().rotateXYZ(tilt, 0, -tilt * 0.6F);
        // The translation is c - q·c with c the cube's center (0.5, 0.5, 0.5), so the rotation
        // turns the cube about its center rather than its corner.
        Vector3f back = q.transform(new Vector3f(0.5F)).negate().add(0.5F, 0.5F, 0.5F);
        return new Transformation(new Vector3f(back.x, back.y + dy, back.z),
            q, new Vector3f(1), null);
    }

    private static Transformation pose(float dx, float dy, Quaternionf rotation, float scale) {
        return new Transformation(new Vector3f(dx, dy, 0), new Quaternionf(rotation),
            new Vector3f(scale), null);
    }

    // A display added with its look and first pose already set, with no interpolation.
    private static Shown show(ServerLevel level, EntityType<? extends Display> type,
            double x, double y, double z, Consumer<CompoundTag> content, Transformation first) {
        Display display = type.create(level);
        display.moveTo(x, y, z, 0, 0);
        retag(display, tag -> {
            content.accept(tag);
            // The first pose is written with a duration of 0, so the display appears already in
            // place instead of easing in from its default pose.
            pose(tag, first, 0);
        });
        // Content and first pose are set before the entity is added, so it is spawned with them
        // and never shown bare.
        level.addFreshEntity(display);
        display.addTag("tremor_devoured");
        Shown shown = new Shown(display);
        SHOWN.add(shown);
        return shown;
    }

    private static void pose(CompoundTag tag, Transformation pose, int ticks) {
        tag.put("transformation", Transformation.EXTENDED_CODEC
            .encodeStart(NbtOps.INSTANCE, pose).getOrThrow());
        tag.putInt("interpolation_duration", ticks);
        tag.putInt("start_interpolation", 0);
    }

    // Changes a display by saving it, editing the tag and loading it back.
    private static void retag(Display display, Consumer<CompoundTag> mutate) {
        // Every display change goes through a full save and load, so whatever the tag carries when
        // loaded back, including the transformation and the interpolation fields, becomes the
        // display's state.
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        mutate.accept(tag);
        display.load(tag);
    }
}
