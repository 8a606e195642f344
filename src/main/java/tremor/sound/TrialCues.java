package tremor.sound;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.core.depth.DepthBar;
import tremor.fluid.TremorFluids;
import tremor.network.TremorCuePayload;

/**
 * Trial cues. Most cues ride a packet to the players near a point; cues about a player's
 * own state ({@link #taken}, the depth-end stings) ride to that player alone. The
 * {@code sound} command lets a player audition cues on their own client.
 */
public final class TrialCues {
    /** The oil step event, under the mod's namespace. */
    public static final SoundEvent OIL_STEP = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("tremor", TrialCue.OIL_STEP.event(TrialCue.OIL_STEP.pick)));

    /**
     * Passed as the life of the player's own belly cue; every other own cue sends 0.
     */
    private static final int TAKEN_TICKS = 18;
    /**
     * Shards taken within this many ticks of the previous take extend the same run.
     */
    private static final int SHARD_TICKS = 300;
    /** The last shard taken in each dimension: the time, and how many were taken in the run. */
    private static final Map<ResourceKey<Level>, long[]> SHARDS = new HashMap<>();
    /** Each bar's last seen front, and how many updates since it could last speak. */
    private static final int WELL_TICKS = 20;
    /**
     * Per bar: [0] is the front at the last update, [1] the updates without an advance since the
     * last well cue.
     */
    private static final Map<DepthBar, double[]> BARS = new WeakHashMap<>();

    private TrialCues() {}

    /** A cue at a point in the air, aimed at whoever stands near it (not at {@code not}). */
    public static void near(ServerLevel level, TrialCue cue, double x, double y, double z, float volume, float pitch, ServerPlayer not) {
        // Reaches the cue's own range plus 8 blocks. The payload carries op 0 and this position,
        // where own cues send op 1 and zeros.
        PacketDistributor.sendToPlayersNear(level, not, x, y, z, cue.range + 8, new TremorCuePayload(TremorCuePayload.AT, cue.ordinal(), x, y, z, volume, pitch, 0));
    }

    public static void near(ServerLevel level, TrialCue cue, double x, double y, double z) {
        near(level, cue, x, y, z, 1.0F, 1.0F, null);
    }

    /** A cue from the player's own head, heard by them and no one else. */
    public static void own(ServerPlayer player, TrialCue cue, int life) {
        // No position is sent, since the cue sits at the player's own head; life goes in the last
        // field.
        PacketDistributor.sendToPlayer(player, new TremorCuePayload(TremorCuePayload.OWN, cue.ordinal(), 0, 0, 0, 1.0F, 1.0F, life));
    }

    /** A shard taken: shards taken in quick succession play louder and lower. */
    public static void shardTaken(ServerLevel level, double x, double y, double z, int count) {
        long now = level.getGameTime();
        // One run per dimension, shared by every player in it; a new dimension starts at time 0
        // with a run of 0.
        long[] given = SHARDS.computeIfAbsent(level.dimension(), q -> new long[2]);
        // Within SHARD_TICKS of the last take the count adds to the run; otherwise the run
        // restarts at this count.
        given[1] = now - given[0] <= SHARD_TICKS ? given[1] + count : count;
        given[0] = now;
        // Run 1 gives k 0 (volume 0.6, pitch 1.0), run 4 about 0.77 and 0.91, and run 8 or more
        // gives k 1 (volume 1.0, pitch 0.8).
        float k = Math.min(1.0F, (given[1] - 1) / 7.0F);
        near(level, TrialCue.RITUAL_SHARD, x, y, z, 0.6F + 0.4F * k, 1.0F - 0.2F * k, null);
    }

    public static void ritualHush(ServerPlayer player) {
        own(player, TrialCue.RITUAL_HUSH, 0);
    }

    public static void ritualCall(ServerLevel level, double x, double y, double z) {
        near(level, TrialCue.RITUAL_CALL, x, y, z);
    }

    public static void ritualJoin(ServerLevel level, double x, double y, double z, int mass) {
        // Mass 4 gives volume 0.8 and pitch 0.95; volume tops out at 1.0 from mass 8, pitch
        // bottoms out at 0.7 from mass 9.
        near(level, TrialCue.RITUAL_JOIN, x, y, z, Math.min(1.0F, 0.6F + 0.05F * mass), Math.max(0.7F, 1.15F - 0.05F * mass), null);
    }

    public static void ritualRoar(ServerLevel level, double x, double y, double z) {
        near(level, TrialCue.RITUAL_ROAR, x, y, z);
    }

    public static void grip(ServerLevel level, double x, double y, double z) {
        near(level, TrialCue.OIL_GRIP, x, y, z);
    }

    /** The belly keeps them: heard by the player and those near, unless their eyes are in oil. */
    public static void taken(ServerPlayer player) {
        // With eyes in oil no one hears it, neither the player nor those near.
        if (player.isEyeInFluidType(TremorFluids.OIL_TYPE.get()))
            return;
        own(player, TrialCue.BELLY_KEEP, TAKEN_TICKS);
        // The player is left out here because they already got their own copy above.
        near(player.serverLevel(), TrialCue.BELLY_KEEP, player.getX(), player.getY(), player.getZ(), 1.0F, 1.0F, player);
    }

    public static void shelterEaten(ServerLevel level, double x, double y, double z) {
        near(level, TrialCue.SHELTER_EATEN, x, y, z);
    }

    /** The sting of a lost depth, heard by that player alone; none on a win or a lunge. */
    public static void depthEnd(ServerPlayer player, boolean won, boolean tunnels, boolean lunge) {
        if (won || lunge)
            return;
        own(player, tunnels ? TrialCue.OIL_TAKE : TrialCue.MAW_SHUT, 0);
    }

    public static void wallBlow(ServerLevel level, Vec3 mouth) {
        near(level, TrialCue.WALL_BLOW, mouth.x, mouth.y, mouth.z);
    }

    public static void holeShut(ServerLevel level, BlockPos hole) {
        near(level, TrialCue.HOLE_SHUT, hole.getX() + 0.5, hole.getY() + 0.5, hole.getZ() + 0.5);
    }

    /**
     * The bars, tracked one by one: a well cue plays where a bar's front advances, once the
     * bar has gone {@link #WELL_TICKS} updates without advancing since its last cue. Bars are
     * held weakly, so forgotten bars drop out.
     */
    public static void bars(ServerLevel level, java.util.List<DepthBar> bars, LongFunction<Vec3> place) {
        for (DepthBar bar : bars) {
            // A new bar starts at its current front with a full wait, so its first real advance
            // can cue at once.
            double[] was = BARS.computeIfAbsent(bar, b -> new double[] { b.front(), WELL_TICKS });
            // The 1e-9 margin keeps float noise in the front from counting as an advance.
            if (bar.front() > was[0] + 1e-9) {
                long front = bar.frontCell();
                // Advances during the wait neither play nor count toward it; only updates without
                // an advance do. A front cell of Long.MIN_VALUE plays nothing and keeps the wait.
                if (was[1] >= WELL_TICKS && front != Long.MIN_VALUE) {
                    Vec3 at = place.apply(front);
                    near(level, TrialCue.BAR_WELL, at.x, at.y, at.z);
                    was[1] = 0;
                }
            } else {
                // A front that holds or falls counts as an update without an advance.
                was[1]++;
            }
            // Stored every update, so a later rise is measured from a fallen front too.
            was[0] = bar.front();
        }
    }

    public static void collapse(ServerLevel level, Vec3 at) {
        near(level, TrialCue.CAVE_COLLAPSE, at.x, at.y, at.z);
    }

    public static void rises(ServerLevel level, double x, double y, double z) {
        near(level, TrialCue.OIL_RISE, x, y, z);
    }

    public static void swallows(ServerLevel level, double x, double y, double z) {
        near(level, TrialCue.OIL_SWALLOW, x, y, z);
    }

    public static void cacheOpened(ServerLevel level, BlockPos pos) {
        near(level, TrialCue.CACHE_OPEN, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static void intoLight(ServerPlayer player) {
        own(player, TrialCue.LIGHT_ENTER, 0);
    }

    public static void stain(ServerLevel level, double x, double y, double z, boolean back) {
        near(level, back ? TrialCue.STAIN_RECEDE : TrialCue.STAIN_SPREAD, x, y, z);
    }

    public static void lairGrows(ServerLevel level, double x, double y, double z, int stage) {
        // Stage 0 gives pitch 1.08 and stage 2 gives 1.0; from stage 7 on it holds at 0.8.
        near(level, TrialCue.LAIR_GROW, x, y, z, 1.0F, Math.max(0.8F, 1.08F - 0.04F * stage), null);
    }

    /** A lair's end: a grown lair's stain recedes, and a cleansing plays the release. */
    public static void lairEnds(ServerLevel level, double x, double y, double z, int stage, boolean cleansed) {
        if (stage >= 1)
            stain(level, x, y, z, true);
        if (cleansed)
            level.playSound(null, x, y, z, TremorSounds.RELEASE.get(), SoundSource.HOSTILE, stage >= 1 ? 2.0F : 1.0F, 0.85F);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("sound")
                .then(Commands.literal("play")
                        .then(cue().executes(c -> ask(c, TremorCuePayload.TRY, -1, 1.0F))
                        .then(variant().executes(c -> ask(c, TremorCuePayload.TRY, variant(c), 1.0F)))))
                .then(Commands.literal("variant")
                        .then(cue().then(variant().executes(c -> ask(c, TremorCuePayload.PICK, variant(c), 1.0F)))))
                .then(Commands.literal("volume")
                        .then(cue().then(Commands.argument("percent", IntegerArgumentType.integer(0, 200))
                                .executes(c -> ask(c, TremorCuePayload.TRIM, 0, IntegerArgumentType.getInteger(c, "percent") / 100.0F)))))
                .then(Commands.literal("stop").executes(c -> tell(c, TremorCuePayload.HUSH)))
                .then(Commands.literal("list").executes(c -> tell(c, TremorCuePayload.LIST)));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> cue() {
        return Commands.argument("cue", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        java.util.Arrays.stream(TrialCue.values()).map(q -> q.id), b));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> variant() {
        return Commands.argument("variant", StringArgumentType.word())
                .suggests((c, b) -> {
                    TrialCue q = TrialCue.byId(StringArgumentType.getString(c, "cue"));
                    // Each character of the variants string is one variant; an unknown cue
                    // suggests nothing.
                    return SharedSuggestionProvider.suggest(q == null ? new String[0] : q.variants.split(""), b);
                });
    }

    private static int variant(CommandContext<CommandSourceStack> c) {
        TrialCue q = TrialCue.byId(StringArgumentType.getString(c, "cue"));
        String v = StringArgumentType.getString(c, "variant");
        // A variant must be one character. Since -1 stands for no variant in play, an unknown cue
        // or variant maps to -2, which ask rejects.
        int at = q == null || v.length() != 1 ? -1 : q.variants.indexOf(v.charAt(0));
        return at < 0 ? -2 : at;
    }

    /** Sends a cue request to the issuing player's client alone; an unknown cue or variant
     *  fails with a hint instead. */
    private static int ask(CommandContext<CommandSourceStack> c, int op, int arg, float volume) throws CommandSyntaxException {
        // Sources that are not players fail here, since the request goes to the issuing client.
        ServerPlayer player = c.getSource().getPlayerOrException();
        TrialCue cue = TrialCue.byId(StringArgumentType.getString(c, "cue"));
        // The unknown cue is tested first, so the variant hint never reads a null cue.
        if (cue == null || arg == -2) {
            c.getSource().sendFailure(net.minecraft.network.chat.Component.literal(cue == null
                    ? "No such cue (see the suggestions)"
                    : cue.id + " has the variants " + String.join(", ", cue.variants.split(""))));
            return 0;
        }
        PacketDistributor.sendToPlayer(player, new TremorCuePayload(op, cue.ordinal(), 0, 0, 0, volume, 1.0F, arg));
        return 1;
    }

    private static int tell(CommandContext<CommandSourceStack> c, int op) throws CommandSyntaxException {
        PacketDistributor.sendToPlayer(c.getSource().getPlayerOrException(), new TremorCuePayload(op, 0, 0, 0, 0, 1.0F, 1.0F, 0));
        return 1;
    }
}
