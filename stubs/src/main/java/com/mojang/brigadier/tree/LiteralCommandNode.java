// Stand-in for Brigadier's LiteralCommandNode: a fixed word.
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brigadier matches the literal's own text; this stub compares one unquoted word instead.
        String word = reader.readUnquotedString();
        if (!word.equals(literal)) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Expected '" + literal + "'");
        }
        return null;
    }
}
