// Stand-in for Brigadier's CommandNode: a node of the command tree, with its children, command and requirement.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** Adds a child; a child of the same name is merged into the one there. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> have = children.get(node.getName());
        if (have != null) {
            if (node.getCommand() != null) {
                have.command = node.getCommand();
            }
            for (CommandNode<S> c : node.getChildren()) {
                have.addChild(c);
            }
        } else {
            children.put(node.getName(), node);
        }
    }

    public abstract String getName();

    /** Reads this node's part of the input; returns the parsed value (null for a literal) or throws. */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;
}
