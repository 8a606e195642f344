// Stand-in for Minecraft's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Accepts mixed tag kinds, while Minecraft's list rejects an element of another kind.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : this) {
            out.add(t.copy());
        }
        return out;
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public double getDouble(int i) {
        return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsDouble() : 0;
    }

    public String getString(int i) {
        return i >= 0 && i < size() ? get(i).getAsString() : "";
    }

    public int getElementType() {
        return isEmpty() ? TAG_END : get(0).getId();
    }
}
