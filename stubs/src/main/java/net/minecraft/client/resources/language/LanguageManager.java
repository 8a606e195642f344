// Stand-in for Minecraft's LanguageManager: the selected language's code (the stand-in reads only en_us).
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
