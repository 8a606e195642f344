// Stand-in for Minecraft's ComponentContents: what a component itself says, before its siblings: a literal, a translation key or a key binding.
package net.minecraft.network.chat;

public interface ComponentContents {
}
