/*
 * Builds the Brigadier `film` subcommand, whose executors only write static fields on `DepthFilm`
 * and `DepthQuiet` or call `Depth.at` with a fixed value, so every setting persists until another
 * command changes it. Typed `film` alone sends the usage text back to the caller. Every executor
 * returns 1, the usual Brigadier count for one success.
 */
package tremor.depth;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import tremor.core.depth.DepthFilm;
import tremor.core.depth.DepthQuiet;

final class DepthFilmCommand {
    /**
     * Sent by the bare `film` executor as a single chat line.
     */
    private static final String USAGE = "/tremor depth film camera <right> <up> <back> | camera off | "
            + "light <level> | pops on|off | phase approach|eye|pass|chase | "
            + "event call|falter|debris|hidden|flee|visitor|current [natural] "
            + "(and, off: mass|bubbles|eye|silhouette)";

    private DepthFilmCommand() {}

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Each event can be forced, plain or with `natural` set as well.
        var event = Commands.literal("event");
        // One literal per `DepthQuiet.Kind`, so adding a kind adds its subcommand with no other
        // change here.
        for (DepthQuiet.Kind k : DepthQuiet.Kind.values()) {
            // `Locale.ROOT` keeps the lowercased name independent of the server's default locale,
            // so the literal always matches the enum name.
            event.then(Commands.literal(k.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> {
                        DepthQuiet.forcedNatural = false;
                        // The kind is stored as its ordinal, so reordering `Kind` changes which
                        // number a typed name writes.
                        DepthQuiet.forced = k.ordinal();
                        return 1;
                    })
                    .then(Commands.literal("natural").executes(ctx -> {
                        // Same as the plain form except that the natural flag is set to true.
                        DepthQuiet.forcedNatural = true;
                        DepthQuiet.forced = k.ordinal();
                        return 1;
                    })));
        }

        return Commands.literal("film")
                .then(event)
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(
                            () -> Component.literal(USAGE), false);
                    return 1;
                })
                // Camera offset from the player: <right> <up> <back>, or off.
                .then(Commands.literal("camera").then(Commands.literal("off")
                        .executes(ctx -> { DepthFilm.camera = null; return 1; }))
                  .then(Commands.argument("right",
                          DoubleArgumentType.doubleArg(-200, 200))
                    .then(Commands.argument("up",
                            DoubleArgumentType.doubleArg(-200, 200))
                      .then(Commands.argument("back",
                              DoubleArgumentType.doubleArg(-200, 200))
                        .executes(ctx -> {
                            // The array order is right, up, back; Brigadier has already rejected
                            // any value outside -200 to 200 before this runs.
                            DepthFilm.camera = new double[] {
                                    DoubleArgumentType.getDouble(ctx, "right"),
                                    DoubleArgumentType.getDouble(ctx, "up"),
                                    DoubleArgumentType.getDouble(ctx, "back")};
                            return 1;
                        })))))
                .then(Commands.literal("light")
                  .then(Commands.argument("level",
                          IntegerArgumentType.integer(0, 15))
                    .executes(ctx -> {
                        // Brigadier limits the level to 0 through 15 and rejects anything else
                        // before this runs.
                        DepthFilm.light = IntegerArgumentType.getInteger(ctx, "level");
                        return 1;
                    })))
                .then(Commands.literal("clock")
                  .then(Commands.literal("off").executes(ctx -> {
                      // -1 marks the clock as off; the tick argument below has a minimum of 0, so
                      // a typed tick can never be mistaken for off.
                      DepthFilm.clock = -1L;
                      return 1;
                  }))
                  .then(Commands.argument("tick",
                          LongArgumentType.longArg(0))
                    .executes(ctx -> {
                        DepthFilm.clock = LongArgumentType.getLong(ctx, "tick");
                        return 1;
                    })))
                .then(Commands.literal("snow")
                  .then(Commands.literal("on").executes(ctx -> {
                      // `snow on` and `snow off` only flip this flag; `pops` below works the same
                      // way.
                      DepthFilm.snow = true;
                      return 1;
                  }))
                  .then(Commands.literal("off").executes(ctx -> {
                      DepthFilm.snow = false;
                      return 1;
                  })))
                .then(Commands.literal("pops")
                  .then(Commands.literal("on").executes(ctx -> {
                      DepthFilm.pops = true; return 1;
                  }))
                  .then(Commands.literal("off").executes(ctx -> {
                      DepthFilm.pops = false; return 1;
                  })))
                .then(Commands.literal("phase")
                  .then(Commands.literal("approach").executes(ctx -> Depth.at(ctx, 30.0)))
                  .then(Commands.literal("eye").executes(ctx -> Depth.at(ctx, 50.0)))
                  .then(Commands.literal("pass").executes(ctx -> Depth.at(ctx, 56.5)))
                  .then(Commands.literal("chase").executes(ctx -> Depth.at(ctx, 104.0))));
    }
}
