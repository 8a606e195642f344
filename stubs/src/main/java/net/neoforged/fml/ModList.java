// Stand-in for FML's ModList: the loaded mods, by id.
package net.neoforged.fml;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds loaded mods keyed by id in add order, where adding an id again replaces its container;
 * versionOf takes the first version after the matching modId in the first neoforge.mods.toml
 * found, else gives "0".
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public Optional<? extends ModContainer> getModContainerById(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isLoaded(String id) {
        return mods.containsKey(id);
    }

    /** The version a mod's META-INF/neoforge.mods.toml gives it. */
    static ModContainer.Version versionOf(String modId) {
        try (InputStream in = ModList.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in != null) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("modId\\s*=\\s*\"" + Pattern.quote(modId) + "\"[\\s\\S]*?version\\s*=\\s*\"([^\"]*)\"").matcher(text);
                if (m.find()) {
                    return new ModContainer.Version(m.group(1));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return new ModContainer.Version("0");
    }
}
