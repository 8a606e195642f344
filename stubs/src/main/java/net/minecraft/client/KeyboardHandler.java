// Stand-in for Minecraft's KeyboardHandler: the clipboard (kept in memory, and printed so a tester sees it).
package net.minecraft.client;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
        System.out.println("[Clipboard] " + text.lines().count() + " lines, " + text.length() + " characters");
    }
}
