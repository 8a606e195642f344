// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with what permission; feedback goes to the
// player's chat or, for the server, to the console.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final int permission;
    private final String textName;
    private final Component displayName;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, int permission,
            String textName, Component displayName) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
    }

    /** The source for a player typing a command. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.server, player.serverLevel(), player, player.position(), player.getPermissionLevel(),
                player.getGameProfile().getName(), player.getName());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) {
            return p;
        }
        throw new CommandSyntaxException("A player is required to run this command here", null, -1);
    }

    /**
     * The broadcast flag is ignored and only the source gets the message; Minecraft, when the flag
     * is true, also passes it to other operators and the server log as the game rules allow, and
     * sends nothing to a silent source.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.literal(message.getString()).withStyle(net.minecraft.ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer p) {
            p.sendSystemMessage(message);
        } else {
            server.sendSystemMessage(message);
        }
    }
}
