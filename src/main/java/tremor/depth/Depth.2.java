package tremor.depth;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.advancement.TremorTriggers;
import tremor.command.ScriptStatus;
import tremor.config.Difficulty;
import tremor.core.chase.ChasePace;
import tremor.core.depth.DepthMotion;
import tremor.core.depth.DepthTunnels;
import tremor.network.TremorHuntPayload;
import tremor.wasteland.BellyEnding;

/**
 * The Depth: the commands that send a player into it and steer its scene, and the per-tick run of each event.
 */
public final class Depth {
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("tremor", "depth"));

    enum Phase { ENTERING, INSIDE, ENDING }

    // Events by trial run id, in the order they were opened.
    private static final Map<Integer, Event> events = new LinkedHashMap<>();
    // Set while a player is being teleported into the Depth.
    private static boolean moving;
    private static int visibility = 48;
    // Settings for the next event to open.
    private static boolean nextPlay = true;
    private static Long nextSeed;
    private static boolean nextDirect;
    private static boolean nextUp = true;
    private static int autopilot;

    private static int enterCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return enter(ctx, nextPlay);
    }

    private static int enter(CommandContext<CommandSourceStack> ctx, boolean play) throws CommandSyntaxException {
        // The choice is kept, so a plain enter repeats the last play setting.
        nextPlay = play;
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (player.server.getLevel(KEY) == null) {
            ctx.getSource().sendFailure(Component.literal("The Depth dimension is missing"));
            return 0;
        }
        TrialRuns.Run run = TrialRuns.of(player);
        if (run == null) {
            run = TrialRuns.open(player);
        }
        // A null run means no run could be opened, which is reported as the Depth being in use. An
        // existing event for the run is refused the same way.
        if (run != null && !events.containsKey(run.id)) {
            events.put(run.id, new Event(player, run));
            blackout(player, true, 20);
            ctx.getSource()
                .sendSuccess(() -> Component.literal("Into the Depth: visibility " + visibility
                    + (play ? ", play" : ", the scene alone")), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("The Depth is already in use"));
        return 0;
    }

    public static boolean enterFromDark(ServerPlayer player, TrialRuns.Run run) {
        // This refuses when the run already has an event or the dimension is missing.
        if (!events.containsKey(run.id) && player.server.getLevel(KEY) != null) {
            nextPlay = true;
            Event e = new Event(player, run);
            // Already dark: the teleport happens on the next tick.
            e.ticks = 19;
            events.put(run.id, e);
            return true;
        }
        return false;
    }

    private static int lookCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event ev = of(player.getUUID());
        if (ev != null) {
            send(ev, player);
        }
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: visibility " + visibility), false);
        return 1;
    }

    private static int chaseCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        if (e != null && e.playing && e.phase == Phase.INSIDE) {
            double seconds = DoubleArgumentType.getDouble(ctx, "seconds");
            // The chase is backdated by seconds × 20 ticks (2.5 s → 50 ticks), and its head start
            // grows with the pace ceiling for the current difficulty.
            startHunt(e, player, player.level().getGameTime() - Math.round(seconds * 20.0),
                seconds
                    * ChasePace.of(Difficulty.current().gameLevel(player.level().getDifficulty().getId())).ceiling()
                    * 3.92);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Not on the Depth's route"));
        return 0;
    }

    private static int tunnelsCommand(CommandContext<CommandSourceStack> ctx, Long seed) throws CommandSyntaxException {
        if (seed != null) {
            nextSeed = seed;
        }
        // Tunnels always enter directly and with play. The stored seed is only replaced when one
        // is given.
        nextDirect = true;
        return enter(ctx, true);
    }

    private static int wayCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        if (e != null && e.play && e.phase == Phase.INSIDE) {
            List<int[]> way = e.tunnels().way();
            // An index past the end lands on the last cell of the way.
            int[] c = way.get(Math.min(way.size() - 1, IntegerArgumentType.getInteger(ctx, "index")));
            // The player is centred in the cell and raised 0.2.
            Vec3 to = e.world(new double[]{c[0] + 0.5, c[1] + 0.2, c[2] + 0.5});
            player.teleportTo(player.serverLevel(), to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot());
            player.setDeltaMovement(Vec3.ZERO);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Not in the Depth's play"));
        return 0;
    }

    private static int climbCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        List<int[]> climb = e == null ? List.of() : e.tunnels().climb();
        if (e != null && e.phase == Phase.INSIDE && !climb.isEmpty()) {
            int[] foot = climb.get(0);
            // The climb's cells up to 4 above its foot count as lower cells. For example, a foot
            // at y 10 gives below = 14.
            int below = foot[1] - 1 + 6 - 1;
            // The centre of the climb's lower cells, for the player to look up at.
            double[] top = climb.stream().filter(c -> c[1] <= below)
                .map(c -> new double[]{c[0] + 0.5, c[1] - 1.0, c[2] + 0.5})
                .reduce(new double[3], (a, b) -> new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]});
            // The foot itself always passes the filter, so n is at least 1 and the division below
            // cannot be by zero.
            long n = climb.stream().filter(c -> c[1] <= below).count();
            // The player stands in the cell under the foot, 0.01 up so the feet rest just above
            // that cell's floor.
            Vec3 from = e.world(new double[]{foot[0] + 0.5, foot[1] - 1 + 0.01, foot[2] + 0.5});
            Vec3 to = e.world(new double[]{top[0] / n, top[1] / n, top[2] / n});
            // The aim runs from the eyes, not the feet, so the pitch matches the view.
            Vec3 d = to.subtract(from.add(0.0, player.getEyeHeight(), 0.0));
            // This follows Minecraft's yaw, where 0 faces +z. The pitch is negated because
            // negative pitch looks up.
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)));
            player.teleportTo(player.serverLevel(), from.x, from.y, from.z, Set.of(), yaw, pitch);
            player.setDeltaMovement(Vec3.ZERO);
            Tremor.LOGGER.info("depth: at the foot of the way out at {}, looking up it at {}", from, to);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("No way out to climb here"));
        return 0;
    }

    private static int refillCommand(CommandContext<CommandSourceStack> ctx, Slides.Look look) {
        Slides.refill = look;
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: a block broken after the tunnels comes back "
                + (look == Slides.Look.HUNT ? "hunting for its look" : "smoothly")), false);
        return 1;
    }

    private static int autopilotCommand(CommandContext<CommandSourceStack> ctx, int mode) throws CommandSyntaxException {
        autopilot = mode;
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event ev = of(player.getUUID());
        if (ev != null) {
            sendHunt(ev, player);
        } else {
            // With no event, an idle hunt payload still carries the mode so the client learns it.
            PacketDistributor.sendToPlayer(player,
                new TremorHuntPayload(false, 0.0, 0.0, 0.0, 1.0F, 0.0F, 0.0F, new long[0], -1L, 0.0, 0.0, 0.0, 0.0F,
                    0.0F, 1.0F, 0.0F, 1, mode, 3));
        }
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: autopilot " + (new String[]{"off", "flawless", "slow",
                "run (wasteland)", "walk (wasteland)", "back (wasteland)", "jump (wasteland)", "naive",
                "dodge (wasteland)", "graze (wasteland)", "flinch (wasteland)", "bump (wasteland)", "brush (wasteland)"})[mode]),
                false);
        return 1;
    }

    private static int openingCommand(CommandContext<CommandSourceStack> ctx, boolean up) {
        nextUp = up;
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: the next first frame "
                + (up ? "with the creature swimming up" : "the old one, its flank beside the player")), false);
        return 1;
    }

    private static int seedCommand(CommandContext<CommandSourceStack> ctx) {
        long seed = LongArgumentType.getLong(ctx, "seed");
        nextSeed = seed;
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: the next route from seed " + seed), false);
        return 1;
    }

    private static int atCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return at(ctx, DoubleArgumentType.getDouble(ctx, "seconds"));
    }

    static int at(CommandContext<CommandSourceStack> ctx, double seconds) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        if (e != null && e.phase == Phase.INSIDE) {
            // Moving the start shifts the whole scene clock, so the next tick reads t as the given
            // seconds.
            e.start = player.level().getGameTime() - Math.round(seconds * 20.0);
            send(e, player);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Not in the Depth's scene"));
        return 0;
    }

    private static int leaveCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (of(player.getUUID()) == null) {
            ctx.getSource().sendFailure(Component.literal("Not in the Depth"));
            return 0;
        }
        bringBack(player);
        // Leaving lifts the blackout after bringing the player back.
        blackout(player, false, 20);
        return 1;
    }

    private static int statusCommand(CommandContext<CommandSourceStack> ctx) {
        Event e = of(ctx);
        // A caller outside any event is shown the only open event, if there is exactly one.
        if (e == null && events.size() == 1) {
            e = events.values().iterator().next();
        }
        String text;
        if (e == null) {
            text = "Depth: no event; visibility " + visibility;
        } else {
            // Before the scene starts, t reads 0 rather than a time counted from an unset start.
            double t = e.phase != Phase.INSIDE && e.start < 0L ? 0.0
                : (ctx.getSource().getLevel().getGameTime() - e.start) / 20.0;
            Vec3 at = ctx.getSource().getPosition();
            text = String.format(Locale.ROOT,
                "Depth: %s, %s at %.1f s, visibility %d, lantern %d lights, player at %.1f %.2f %.1f", e.phase,
                part(e, t), t, visibility, e.m.lights.size(), at.x, at.y, at.z);
            if (e.play) {
                StringBuilder route = new StringBuilder(String.format(Locale.ROOT, "; route %d, %.0f blocks:",
                    e.seed, e.route.length()));
                // Point 0 is skipped.
                for (int i = 1; i < e.route.count(); i++) {
                    route.append(String.format(Locale.ROOT, " %.1f %.1f %.1f", e.route.x(i), e.route.y(i), e.route.z(i)));
                }
                text = text + route;
                // A negative chase means the creature has not set off.
                if (e.chase >= 0L) {
                    double tc = (ctx.getSource().getLevel().getGameTime() - e.chase) / 20.0;
                    Vec3 me = ctx.getSource().getPosition();
                    text = text + String.format(Locale.ROOT,
                        "; the creature %.1f s on its way, %.1f blocks behind at %.2f b/s", tc,
                        e.hunt == null ? Double.NaN : e.hunt.behind(me.x, me.y + 0.9, me.z),
                        e.hunt == null ? 0.0 : e.hunt.speed());
                }
                DepthTunnels tn = e.tunnels();
                text = text + String.format(Locale.ROOT,
                    "; tunnels from the hole at %d %d %d facing %d %d: pockets %s, forks %s, loops %s",
                    e.mouth.getX(), e.mouth.getY(), e.mouth.getZ(), e.facing[0], e.facing[1],
                    Arrays.toString(tn.pockets()), Arrays.toString(tn.forks()),
                    tn.loops().stream().map(Arrays::toString).toList());
            }
        }
        if (!events.isEmpty()) {
            text = text + "\n" + TrialRuns.describe();
        }
        String said = text;
        ctx.getSource().sendSuccess(() -> Component.literal(said), false);
        return 1;
    }

    // The scene's named part at t seconds; past 77 s a played event is on its route or in the chase.
    private static String part(Event e, double t) {
        // Written as !(t < 77) so that a NaN t also counts as past the scene.
        if (e.play && !(t < 77.0)) {
            return e.chase < 0L ? "ROUTE" : "CHASE";
        }
        return DepthMotion.phase(t, e.up);
    }

    public static void onServerTick(ServerTickEvent.Post tick) {
        putAway(8000000L);
        // The events are copied first because a tick can remove its own event, and changing the
        // map while iterating it would fail.
        for (Event e : List.copyOf(events.values())) {
            tick(e, tick.getServer());
        }
    }

    private static void tick(Event e, MinecraftServer server) {
        ServerPlayer player = server.getPlayerList().getPlayer(e.m.player);
        ServerLevel level = server.getLevel(KEY);
        if (player != null && level != null) {
            // A saved event is handed to again and does no other work this tick.
            if (e.m.saved) {
                again(e, player, level);
                return;
            }
            e.ticks++;
            holdFloating(e);
            switch (e.phase) {
                case ENTERING:
                    // Hold the teleport until the run's build is ready.
                    if (e.ticks == 20 && e.play && e.direct && (!TrialRuns.build(e.run) || puttingAway(e.run))) {
                        // The tick count steps back so the next increment lands on 20 again; the
                        // teleport is retried every tick until the build is ready and nothing is
                        // being put away.
                        e.ticks--;
                        break;
                    }
                    if (e.ticks == 20) {
                        moving = true;
                        // The finally clears the flag even if the teleport throws, so it is never
                        // left set for later teleports.
                        try {
                            // A direct arrival stands 3 blocks back from the hole, against its
                            // facing; otherwise the player arrives at height 110 over the chosen
                            // spot.
                            Vec3 to = e.direct ? Vec3.atCenterOf(e.mouth).add(-3 * e.facing[0], -1.62, -3 * e.facing[1])
                                : new Vec3(e.arriveX, 110.0, e.arriveZ);
                            player.teleportTo(level, to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot());
                        } finally {
                            moving = false;
                        }
                        player.setDeltaMovement(Vec3.ZERO);
                        player.resetFallDistance();
                        breathe(player);
                        TremorTriggers.fire(TremorTriggers.DEPTH, player);
                        if (e.direct) {
                            player.setHealth(player.getMaxHealth());
                            player.getFoodData().setFoodLevel(20);
                        }
                        if (e.play && e.direct) {
                            e.laying.addAll(shelterPieces(e, level, 1));
                            e.laying.addAll(wallPieces(e, level));
                            e.laying.addAll(tunnelPieces(e, level));
                            ticket(e, level, e.laying);
                            e.lampFrom = player.getEyePosition();
                        } else {
                            floatLamp(e, player, level, player.getEyePosition());
                        }
                        send(e, player);
                        if (e.play && e.direct) {
                            sendHunt(e, player);
                        }
                        break;
                    }
                    if (!e.laying.isEmpty()) {
                        lay(e, level, 20000000L);
                    }
                    if (e.lampFrom != null && e.laying.isEmpty()) {
                        floatLamp(e, player, level, e.lampFrom);
                        e.lampFrom = null;
                    }
                    // Stay dark until everything is laid and the lamp floats.
                    if (e.ticks == 50 && (!e.laying.isEmpty() || e.lampFrom != null)) {
                        // Same hold as at 20: stepping back keeps the count at 50 until laying is
                        // done and the lamp has floated.
                        e.ticks--;
                        break;
                    }
                    if (e.ticks == 50) {
                        blackout(player, false, 20);
                        e.phase = Phase.INSIDE;
                        // For a direct entry the clock is backdated 1540 ticks (1540 / 20 = 77 s),
                        // so the scene opens at 77 s, the point where play and the route or chase
                        // take over.
                        e.start = level.getGameTime() - (e.direct ? Math.round(1540.0) : 0L);
                        send(e, player);
                    }
                    break;
                case INSIDE: {
                    // A skipAt of 0 means no skip is pending. 12 ticks after the request the clock
                    // jumps to 77 s.
                    if (e.skipAt != 0L && level.getGameTime() - e.skipAt >= 12L) {
                        e.skipAt = 0L;
                        e.start = level.getGameTime() - Math.round(1540.0);
                        send(e, player);
                        blackout(player, false, 30);
                    }
                    double t = (level.getGameTime() - e.start) / 20.0;
                    String part = part(e, t);
                    if (!part.equals(e.part)) {
                        e.part = part;
                        status(player, part);
                        Tremor.LOGGER.info("depth: {} at {} s, the player at {}, the scene round {}",
                            part, String.format(Locale.ROOT, "%.1f", t),
                            String.format(Locale.ROOT, "%.1f %.1f %.1f", player.getX(), player.getY(), player.getZ()),
                            String.format(Locale.ROOT, "%.1f %.1f %.1f", e.anchor.x(1.0), e.anchor.y(1.0),
                                e.anchor.z(1.0)));
                    }
                    // The 60-tick breathing effect is renewed every 20 ticks, so it never runs
                    // out. In play it stops at 77 s, and the effect is removed once play begins.
                    if (e.ticks % 20 == 0 && (!e.play || !(t >= 77.0))) {
                        breathe(player);
                    }
                    if (e.play && !e.playing && !e.direct) {
                        Vec3 c = player.position().add(0.0, player.getBbHeight() / 2.0F, 0.0);
                        e.anchor.step(c.x, c.y, c.z, e.wayX, e.wayZ, t >= 36.0);
                    }
                    if (e.ticks % 2 == 0) {
                        beam(e, player, level);
                    }
                    if (e.up && !e.wayChosen && !e.direct && t >= 36.0) {
                        chooseWay(e, player);
                    }
                    boolean laidNow = false;
                    // A direct event never waits on layTurn, because its pieces were laid while
                    // entering.
                    if (e.play && t >= 77.0 && !e.playing && (e.direct || layTurn(e))) {
                        e.playing = true;
                        player.removeEffect(MobEffects.WATER_BREATHING);
                        if (!e.direct) {
                            layRoute(e, player, level);
                            laidNow = true;
                        }
                    }
                    // On the tick the route is laid, the lay budget is not spent a second time.
                    if (!e.laying.isEmpty() && !laidNow) {
                        lay(e, level, 8000000L);
                    }
                    if (e.play && !e.direct && e.inTunnels < 0L && e.phase == Phase.INSIDE) {
                        bends(e, player, level);
                        bounds(e, player, level);
                    }
                    if (e.playing && e.phase == Phase.INSIDE) {
                        charge(e, player);
                        play(e, player, level);
                    }
                    if (e.playing && e.phase == Phase.INSIDE) {
                        sendOil(e, player);
                    }
                    if (e.wall != null && e.phase == Phase.INSIDE) {
                        wall(e, player, level);
                    }
                    // An event without play ends at 77 s. The count restarts at 0 so the ending
                    // acts at 22, after the 20-tick blackout.
                    if (t >= 77.0 && !e.play) {
                        clearBeam(e, level);
                        e.phase = Phase.ENDING;
                        e.ticks = 0;
                        blackout(player, true, 20);
                    }
                    break;
                }
                case ENDING:
                    if (player.containerMenu != player.inventoryMenu) {
                        player.closeContainer();
                    }
                    if (e.playing) {
                        breakShelters(e, level);
                    }
                    // This runs once, because the count moves past 22 on the next tick. The rule
                    // taken depends on the end: a lunge gives BELOW, outside the tunnels gives
                    // DEPTH, a barred end gives BAR, and anything else gives OIL.
                    if (e.ticks == 22) {
                        String said = e.m.said;
                        if (said != null && !"You got out".equals(said) && TrialRules.take(player,
                            e.lunge >= 0L ? TrialRules.BELOW
                                : e.inTunnels < 0L ? TrialRules.DEPTH : e.m.barred ? TrialRules.BAR : TrialRules.OIL)) {
                            // When the rule is taken, the player is not brought back here and no
                            // message is sent.
                            return;
                        }
                        bringBack(player);
                        // On a way out, the belly ending takes over in the dark, so the blackout
                        // is not lifted.
                        if ("You got out".equals(said) && BellyEnding.enterFromDark(player, e.run)) {
                            return;
                        }
                        blackout(player, false, 20);
                        if (said != null) {
                            ScriptStatus.chat(player, said);
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // The player or the dimension is gone: drop the event and take its blocks back.
        remove(e.m.player);
        // Without the dimension the beam and blocks cannot be taken back, and only the event is
        // dropped.
        if (level != null) {
            clearBeam(e, level);
            unbuild(e, level);
        }
    }

    private static void breathe(ServerPlayer player) {
        // 60 ticks with no particles and no icon. Since it is renewed every 20 ticks, it stays
        // hidden and unbroken.
        player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, false, false, false));
        player.setAirSupply(player.getMaxAirSupply());
    }
}
