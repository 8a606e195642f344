// Stand-in for Minecraft's dedicated server launcher: loads the mods (without the client ones), starts the world, ticks
// it 20 times a second and runs the console: a line starting with / (or without) is a command; "wait N" lets N ticks
// pass before the next line; "quit" or the end of input stops the server.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(System.getProperty("tremor.runDir", "run"));
        ModLoader.load(Dist.DEDICATED_SERVER, dir.resolve("config"));
        MinecraftServer server = new MinecraftServer(true, 20241217L, dir);
        server.startServer();
        System.out.println("[Server] Done: the server is running. Type a command, \"wait N\" or \"quit\".");
        LinkedBlockingQueue<String> lines = console("Server console");
        run(server, lines);
        server.stopServer();
        System.out.println("[Server] Stopped.");
    }

    /** The lines typed on the console, on a thread of this name; "quit" once it closes. */
    public static LinkedBlockingQueue<String> console(String name) {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                // The console closed.
            }
            lines.add("quit");
        }, name);
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** The tick loop: commands between ticks, waits counted in ticks. */
    static void run(MinecraftServer server, LinkedBlockingQueue<String> lines) throws InterruptedException {
        long waitUntil = 0;
        long next = System.nanoTime();
        while (server.isRunning()) {
            while (server.getTickCount() >= waitUntil && !lines.isEmpty()) {
                String line = lines.poll().strip();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("quit") || line.equals("/stop")) {
                    return;
                }
                if (line.startsWith("wait ")) {
                    waitUntil = server.getTickCount() + Long.parseLong(line.substring(5).strip());
                    break;
                }
                server.runCommand(line);
            }
            long due = next + 50_000_000L;
            server.tickServer(() -> System.nanoTime() < due);
            next = due;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
    }
}
