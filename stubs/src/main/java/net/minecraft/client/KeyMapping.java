// Stand-in for Minecraft's KeyMapping: a named key binding with its held state and queued clicks; the launcher's input words press and release them, and every mapping is kept by name.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        ALL.put(name, this);
    }

    /** Clicks every mapping bound to a key, as a key press does. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL.values()) {
            if (m.key.equals(key)) {
                m.clickCount++;
            }
        }
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) {
            m.release();
        }
    }

    /** The mapping of that name, or null: the launcher's "key" word looks them up here. */
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public static Collection<KeyMapping> all() {
        return List.copyOf(new ArrayList<>(ALL.values()));
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Takes one queued click, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** The key's name as shown: a letter or digit key by its character, any other by its translated name. */
    public Component getTranslatedKeyMessage() {
        String name = key.getName();
        String last = name.substring(name.lastIndexOf('.') + 1);
        if (key.getType() == InputConstants.Type.KEYSYM && last.length() == 1) {
            return Component.literal(last.toUpperCase(java.util.Locale.ROOT));
        }
        return Component.translatable(name);
    }

    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }

    @Override
    public String toString() {
        return name;
    }
}
