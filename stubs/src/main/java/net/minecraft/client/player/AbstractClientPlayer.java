// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, in a client level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0, profile);
        this.clientLevel = level;
    }

    /** How much the view widens or narrows with the player's speed (walking speed 1, faster wider), flying a little wider. */
    public float getFieldOfViewModifier() {
        float f = getAbilities().flying ? 1.1F : 1.0F;
        float walking = getAbilities().getWalkingSpeed();
        if (walking != 0) {
            float speed = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                    * (isSprinting() ? 1.3F : 1.0F);
            f *= (speed / walking + 1.0F) / 2.0F;
        }
        return Float.isNaN(f) || Float.isInfinite(f) ? 1.0F : f;
    }
}
