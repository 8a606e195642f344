package tremor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * The mod loaded as a dedicated server loads it, once per test run, with one player (permission 4) standing on
 * the overworld's ground at the spawn.
 */
final class TestWorld {
    static MinecraftServer server;
    static ServerPlayer player;

    private TestWorld() {
    }

    static synchronized void boot() throws Exception {
        if (server != null) {
            return;
        }
        Path dir = Files.createTempDirectory("tremor-test");
        ModLoader.load(Dist.DEDICATED_SERVER, dir.resolve("config"));
        server = new MinecraftServer(true, 20241217L, dir);
        server.startServer();
        server.setPermissionLevel("Tester", 4);
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Tester"),
                ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        tick(5);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
        }
    }

    /** Runs a command as the player; the dispatcher's result. */
    static int run(String command) {
        return server.getCommands().performPrefixedCommand(CommandSourceStack.of(player), command);
    }
}
