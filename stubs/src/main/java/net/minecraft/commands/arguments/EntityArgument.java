// Stand-in for Minecraft's EntityArgument: players named, or picked by @a, @p, @s.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> found = ctx.getArgument(name, Selector.class).select(ctx.getSource());
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found", null, -1);
        }
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        if (text.isEmpty() || single && text.equals("@a")) {
            throw CommandSyntaxException.at(reader, "Invalid name or selector");
        }
        return new Selector(text);
    }

    /** A parsed name or selector, resolved against a source. */
    public record Selector(String text) {
        Collection<ServerPlayer> select(CommandSourceStack source) throws CommandSyntaxException {
            List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
            List<ServerPlayer> out = new ArrayList<>();
            // Only @a, @s and @p are treated as selectors in this stub, and any other text, @e and
            // @r included, is looked up as a player name, while Minecraft's parser also takes @e,
            // @r, bracketed filters and UUIDs.
            switch (text) {
                case "@a" -> out.addAll(all);
                case "@s" -> out.add(source.getPlayerOrException());
                case "@p" -> all.stream().min(java.util.Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())))
                        .ifPresent(out::add);
                default -> all.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(text)).forEach(out::add);
            }
            return out;
        }
    }
}
