// Stand-in for Minecraft's Language: en_us translations read from assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Language {
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static Map<String, String> table;

    private Language() {
    }

    static synchronized String get(String key) {
        return table().getOrDefault(key, key);
    }

    private static Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            // Only these two namespaces are read, unlike Minecraft, which loads the lang files of
            // every namespace in the loaded resource packs.
            for (String ns : new String[] {"minecraft", "tremor"}) {
                try {
                    Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            Matcher m = ENTRY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            while (m.find()) {
                                table.put(unescape(m.group(1)), unescape(m.group(2)));
                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return table;
    }

    private static String unescape(String s) {
        return s.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
