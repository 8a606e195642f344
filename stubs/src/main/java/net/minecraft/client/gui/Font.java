// Stand-in for Minecraft's Font: the default font's advances (most glyphs 6 pixels, a few narrower or wider), line height 9, word wrapping; it draws nothing itself: GuiGraphics records the strings.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> advance(codePoint) + (style.isBold() ? 1 : 0));

    public Font() {
    }

    /** The advance of one character in the default font. */
    static float advance(int c) {
        return switch (c) {
            case ' ', 't', 'I', '[', ']' -> 4;
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 'f', 'k', '(', ')', '{', '}', '<', '>', '"', '*' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }

    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The text cut into lines no wider than the width, at spaces where it can be and at line breaks. */
    public List<FormattedText> split(FormattedText text, int width) {
        return splitter.splitLines(text, width, Style.EMPTY);
    }

    public String plainSubstrByWidth(String text, int width) {
        return splitter.plainHeadByWidth(text, width, Style.EMPTY);
    }

    public int wordWrapHeight(FormattedText text, int width) {
        return lineHeight * split(text, width).size();
    }

    public boolean isBidirectional() {
        return false;
    }
}
