// Stand-in for Minecraft's StringSplitter: measures text by its characters' advances (formatting codes take no room) and cuts it into lines.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(String text) {
        if (text == null) {
            return 0;
        }
        float width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') {
                i++;
                continue;
            }
            // Section-sign codes are skipped but never applied, so a bold code adds no width here,
            // unlike Minecraft's splitter, which styles the following characters.
            width += widthProvider.getWidth(c, Style.EMPTY);
        }
        return width;
    }

    public float stringWidth(FormattedText text) {
        // Only the plain string is measured, so the text's own styles, such as bold, are dropped,
        // where Minecraft measures each styled part.
        return stringWidth(text.getString());
    }

    /** The longest start of the text no wider than the width. */
    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        float width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') {
                i++;
                continue;
            }
            width += widthProvider.getWidth(c, style);
            if (width > maxWidth) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            wrap(paragraph, maxWidth, style, out);
        }
        return out;
    }

    private void wrap(String paragraph, int maxWidth, Style style, List<FormattedText> out) {
        String rest = paragraph;
        while (stringWidth(rest) > maxWidth) {
            String head = plainHeadByWidth(rest, maxWidth, style);
            int cut = head.lastIndexOf(' ');
            if (cut <= 0) {
                cut = Math.max(1, head.length());
                out.add(FormattedText.of(rest.substring(0, cut)));
                rest = rest.substring(cut);
            } else {
                out.add(FormattedText.of(rest.substring(0, cut)));
                rest = rest.substring(cut + 1);
            }
        }
        out.add(FormattedText.of(rest));
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
