package tremor.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The story's own readout: while on, text a script raises is shown on the player's action bar
 * through {@link #bar} and in the chat through {@link #chat}. Off by default; turned on and off by
 * the {@code status on}/{@code status off} command or by {@link #set}.
 */
public final class ScriptStatus {
    /**
     * One switch for every player and every script, not one per player. As a static boolean it
     * starts false each time the class loads.
     */
    private static boolean on;

    private ScriptStatus() {}

    /** The text on the player's action bar, while the view is on. */
    public static void bar(ServerPlayer player, String text) {
        if (on) {
            player.displayClientMessage(Component.literal(text), true);
        }
    }

    /** The text in the player's chat, while the view is on. */
    public static void chat(ServerPlayer player, String text) {
        if (on) {
            player.sendSystemMessage(Component.literal(text));
        }
    }

    /**
     * Sets the same switch the command flips.
     */
    public static void set(boolean value) {
        on = value;
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("status")
                .then(Commands.literal("on").executes(ctx -> {
                    on = true;
                    return 1;
                }))
                .then(Commands.literal("off").executes(ctx -> {
                    on = false;
                    return 1;
                }));
    }
}
