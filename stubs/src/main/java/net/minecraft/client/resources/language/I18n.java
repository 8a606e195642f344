// Stand-in for Minecraft's I18n: translations of the client's language (en_us, from the lang files on the class path).
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** Whether the language has the key: an unknown key translates to itself. */
    public static boolean exists(String key) {
        return !Component.translatable(key).getString().equals(key);
    }
}
