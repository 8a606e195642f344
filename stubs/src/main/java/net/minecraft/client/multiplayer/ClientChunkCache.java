// Stand-in for Minecraft's ClientChunkCache: which chunks the client has: those within the render distance of the player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** A chunk the server has loaded and that lies within the client's view distance of the player. */
    public boolean hasChunk(int x, int z) {
        if (!level.source().hasChunk(x, z)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return true;
        }
        int view = mc.options.getEffectiveRenderDistance() + 1;
        return Math.abs((mc.player.getBlockX() >> 4) - x) <= view && Math.abs((mc.player.getBlockZ() >> 4) - z) <= view;
    }
}
