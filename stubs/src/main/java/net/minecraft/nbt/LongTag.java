// Stand-in for Minecraft's LongTag: one long.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    /**
     * Always new; Minecraft caches small longs.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }
}
