// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs typed commands by walking them; a bad
// line answers the error of the parse that got furthest.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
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

    /**
     * Parses the whole line against the tree and runs the command it reaches. Where the parse stops short, its one
     * error is thrown (several, or none: the argument, or the command, is unknown).
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new HashMap<>(), null, false);
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.get(0);
            }
            throw CommandSyntaxException.at(parse.reader, parse.parsed ? "Incorrect argument for command"
                    : "Unknown or incomplete command, see below for error");
        }
        if (parse.command == null) {
            throw CommandSyntaxException.at(parse.reader, "Unknown or incomplete command, see below for error");
        }
        return parse.command.run(new CommandContext<>(source, input, parse.arguments));
    }

    /** How far a parse got: the command there, the arguments read, where the reader stopped, the errors met there. */
    private record Parse<S>(Command<S> command, Map<String, Object> arguments, StringReader reader,
            List<CommandSyntaxException> errors, boolean parsed) {
    }

    /** Tries each child that may come next; of those that parse, the one that read the whole line (or ended without error) wins. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> args, Command<S> command,
            boolean parsed) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(original.getCursor());
            Map<String, Object> next = new HashMap<>(args);
            try {
                Object value;
                try {
                    value = child.parse(reader);
                } catch (RuntimeException e) {
                    throw CommandSyntaxException.at(reader, "Could not parse command: " + e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                }
                if (value != null) {
                    next.put(child.getName(), value);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            if (reader.getRemaining().length() >= 2) {
                reader.skip();
                potentials.add(parseNodes(child, reader, source, next, child.getCommand(), true));
            } else {
                potentials.add(new Parse<>(child.getCommand(), next, reader, List.of(), true));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort(Comparator.comparing((Parse<S> p) -> p.reader.canRead()).thenComparing(p -> !p.errors.isEmpty()));
            return potentials.get(0);
        }
        return new Parse<>(command, args, original, errors, parsed);
    }

    /** The literal child the next word names, if one does; else the argument children. */
    private static <S> List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        String word = rest.indexOf(' ') < 0 ? rest : rest.substring(0, rest.indexOf(' '));
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode)) {
                arguments.add(child);
            } else if (child.getName().equals(word)) {
                return List.of(child);
            }
        }
        return arguments;
    }
}
