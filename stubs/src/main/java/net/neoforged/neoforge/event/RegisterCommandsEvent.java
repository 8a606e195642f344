// Stand-in for NeoForge's RegisterCommandsEvent: posted when the server builds its commands.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.Event;

public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final Commands.CommandSelection selection;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher, Commands.CommandSelection selection) {
        this.dispatcher = dispatcher;
        this.selection = selection;
    }

    /**
     * This is the only getter in this stub; NeoForge also exposes the command selection and the
     * build context.
     */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
