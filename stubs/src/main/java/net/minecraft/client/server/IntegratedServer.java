// Stand-in for Minecraft's IntegratedServer: the single-player server inside the client, which stops while the game is paused.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private boolean paused;

    public IntegratedServer(long seed, Path serverDirectory) {
        super(false, seed, serverDirectory);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
