// Stand-in for Mojang's InputConstants: keys and mouse buttons by type and code, with their names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Key names are built on demand from the code, but only letters, digits, space and the left shift,
 * control and alt keys get real names here; any other keyboard code is named by its number,
 * whereas the real class names many more keys.
 */
public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> made = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return made.computeIfAbsent(value, v -> new Key(prefix + "." + suffix(v), this, v));
        }

        private String suffix(int value) {
            if (value == -1) {
                return "unknown";
            }
            if (this == MOUSE) {
                return switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(value + 1);
                };
            }
            if (this == KEYSYM) {
                if (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9') {
                    return String.valueOf(Character.toLowerCase((char) value));
                }
                return switch (value) {
                    case KEY_SPACE -> "space";
                    case KEY_LSHIFT -> "left.shift";
                    case KEY_LCONTROL -> "left.control";
                    case KEY_LALT -> "left.alt";
                    default -> String.valueOf(value);
                };
            }
            return String.valueOf(value);
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
