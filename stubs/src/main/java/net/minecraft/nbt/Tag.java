// Stand-in for Minecraft's Tag: a node of named binary data, kept in memory.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    Tag copy();

    default String getAsString() {
        return toString();
    }
}
