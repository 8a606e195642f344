// Stand-in for Brigadier's SimpleCommandExceptionType: makes one fixed error.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
    private final String message;

    public SimpleCommandExceptionType(com.mojang.brigadier.Message message) {
        this.message = message.getString();
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(message, null, -1);
    }
}
