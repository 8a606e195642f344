// Stand-in for Minecraft's Attribute: a named number with a default.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    /** The value as the attribute allows it (a plain attribute allows any). */
    public double sanitizeValue(double value) {
        return value;
    }
}
