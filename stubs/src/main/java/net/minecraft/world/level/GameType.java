// Stand-in for Minecraft's GameType: survival, creative, adventure, spectator.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static GameType byName(String name, GameType fallback) {
        for (GameType t : values()) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return fallback;
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    public void updatePlayerAbilities(Abilities a) {
        a.mayfly = this == CREATIVE || this == SPECTATOR;
        a.instabuild = this == CREATIVE;
        a.invulnerable = this == CREATIVE || this == SPECTATOR;
        a.flying = this == SPECTATOR || this == CREATIVE && a.flying;
        a.mayBuild = !isBlockPlacingRestricted();
    }
}
