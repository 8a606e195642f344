// Stand-in for Minecraft's DisplayInfo: how an advancement shows: its icon, title, frame, and whether chat is told.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public record DisplayInfo(ItemStack icon, Component title, String frame, boolean announceChat) {
}
