// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs typed commands by walking them.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole line against the tree and runs the command of the deepest match. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Match<S> match = walk(root, reader, source, new HashMap<>());
        if (match == null) {
            throw CommandSyntaxException.at(reader, best == null ? "Unknown or incomplete command" : best);
        }
        return match.command.run(new CommandContext<>(source, input, match.arguments));
    }

    private String best;

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    private Match<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            if (node.getCommand() != null) {
                return new Match<>(node.getCommand(), new HashMap<>(args));
            }
            best = "Incomplete command";
            return null;
        }
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort((a, b) -> Boolean.compare(!(a instanceof LiteralCommandNode), !(b instanceof LiteralCommandNode)));
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) {
                continue;
            }
            int start = reader.getCursor();
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && !Character.isWhitespace(reader.peek())) {
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                }
                Map<String, Object> next = new HashMap<>(args);
                if (value != null) {
                    next.put(child.getName(), value);
                }
                Match<S> m = walk(child, reader, source, next);
                if (m != null) {
                    return m;
                }
            } catch (CommandSyntaxException e) {
                best = e.getRawMessageText();
            }
            reader.setCursor(start);
        }
        return null;
    }
}
