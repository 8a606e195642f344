// Stand-in for Minecraft's client launcher: single player in one process (mods, integrated server, one player, 20 ticks and frames a second), driven by commands and input words on standard input.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterNamedRenderTypesEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class Main {
    private static final String HELP = String.join("\n",
            "/command              run a command as the player",
            "walk <forward|back|left|right> <blocks>   hold a movement key until moved that far",
            "look <yaw> <pitch>    turn the player (degrees)",
            "jump                  jump once",
            "sneak on|off          hold or release sneak (sprint on|off likewise)",
            "use [ticks]           right click: the held item on the looked-at block or entity, or at the air;",
            "                      with ticks, held that long (draw a bow and let go, eat)",
            "attack                left click: break the looked-at block (held until it breaks) or hit the entity",
            "drop                  drop one of the held item",
            "slot <0-8>            select a hotbar slot",
            "key <name> [ticks]    hold a key mapping by its name one tick, or that many, while other words go on",
            "                      (key with no name lists them)",
            "scroll <amount>       turn the mouse wheel",
            "speak <dBFS> [whisper] say one voice chat frame at that loudness (dB of full scale, e.g. -25)",
            "click <x> <y>         left click the open screen at GUI coordinates",
            "close                 close the open screen (escape)",
            "f3                    show or hide the debug screen",
            "respawn               respawn after death",
            "wait <ticks>          let ticks pass",
            "screen                print what the last frame drew on the GUI",
            "draws                 print the vertices the last frame drew, by render type and caller",
            "sounds                print the sounds played since last asked",
            "where                 print the player's place and state",
            "tooltip               print the held item's tooltip",
            "quit                  leave");

    private static final java.util.List<net.minecraft.core.Holder<Attribute>> SYNCED_ATTRIBUTES = java.util.List.of(
            Attributes.MOVEMENT_SPEED, Attributes.MAX_HEALTH, Attributes.BLOCK_INTERACTION_RANGE,
            Attributes.ENTITY_INTERACTION_RANGE, Attributes.ATTACK_DAMAGE, Attributes.GRAVITY, Attributes.JUMP_STRENGTH);

    private final Minecraft mc;
    private final IntegratedServer server;
    private final ClientPacketListener connection;
    private Vec3 sentPosition = Vec3.ZERO;
    private float sentYRot;
    private float sentXRot;
    private int soundsShown;
    /** What an input word is still doing over the coming ticks (a walk, a held attack, a jump); null when nothing. */
    private Pending pending;
    private long waitUntil;
    private long ticks;
    /** The key mappings the key word holds down, with the tick each is let go after. */
    private final Map<KeyMapping, Long> held = new java.util.HashMap<>();

    private Main(Minecraft mc, IntegratedServer server, ClientPacketListener connection) {
        this.mc = mc;
        this.server = server;
        this.connection = connection;
    }

    /**
     * Vanilla's main parses launch options into a config and runs the Minecraft instance's own
     * loop, while this one builds the client, an integrated server and its player itself, then
     * plays from standard input.
     */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(System.getProperty("tremor.runDir", "run"));
        long seed = Long.getLong("tremor.seed", 20241217L);
        Minecraft mc = new Minecraft();
        ModLoader.load(Dist.CLIENT, dir.resolve("config"));
        loadClient(mc);

        IntegratedServer server = new IntegratedServer(seed, dir);
        server.startServer();
        String name = System.getProperty("tremor.player", "Player");
        server.setPermissionLevel(name, 4);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer sp = new ServerPlayer(server, server.overworld(), new GameProfile(id, name), ClientInformation.createDefault());
        sp.movedByClient = true;
        ClientPacketListener connection = new ClientPacketListener(mc, sp);
        // Packets go straight to the client's listener in this process, while vanilla single
        // player sends them through a local network channel.
        ServerGamePacketListenerImpl.clientSink = connection::handle;
        PacketDistributor.clientFor = p -> p == connection.serverPlayer() ? mc.player : null;
        PacketDistributor.serverPlayer = connection::serverPlayer;
        server.getPlayerList().placeNewPlayer(sp);

        Main game = new Main(mc, server, connection);
        game.join(sp);
        System.out.println("[Client] Playing as " + name + " in " + sp.level().dimension().location() + " at "
                + sp.blockPosition().toShortString() + ". Type a command, a word (\"help\") or \"quit\".");

        LinkedBlockingQueue<String> lines = net.minecraft.server.Main.console("Client console");
        try {
            game.run(lines);
        } finally {
            game.leave();
            server.stopServer();
            System.out.println("[Client] Stopped.");
        }
    }

    /** The client's loading events, on the mods' buses, and what the client takes from them. */
    private static void loadClient(Minecraft mc) {
        ModLoader.postModEvent(new RegisterKeyMappingsEvent());
        ModLoader.postModEvent(new RegisterClientExtensionsEvent());
        ModLoader.postModEvent(new RegisterNamedRenderTypesEvent());
        ModLoader.postModEvent(new RegisterDimensionSpecialEffectsEvent());
        ModLoader.postModEvent(new RegisterParticleProvidersEvent());
        for (Map.Entry<net.minecraft.core.particles.ParticleType<?>, net.minecraft.client.particle.ParticleEngine.SpriteParticleRegistration<?>> e
                : RegisterParticleProvidersEvent.SPRITE_SETS.entrySet()) {
            registerParticles(mc, e.getKey(), e.getValue());
        }
        ModLoader.postModEvent(new EntityRenderersEvent.RegisterRenderers());
        ModLoader.postModEvent(new ModelEvent.RegisterAdditional());
        ModLoader.postModEvent(new RegisterGuiLayersEvent());
        mc.gui.installLayers();
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        ModLoader.postModEvent(setup);
        setup.runQueuedWork();
        mc.createRenderers();
        mc.reloadResourcePacks();
    }

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.core.particles.ParticleOptions> void registerParticles(Minecraft mc,
            net.minecraft.core.particles.ParticleType<?> type,
            net.minecraft.client.particle.ParticleEngine.SpriteParticleRegistration<?> registration) {
        mc.particleEngine.register((net.minecraft.core.particles.ParticleType<T>) type,
                (net.minecraft.client.particle.ParticleEngine.SpriteParticleRegistration<T>) registration);
    }

    // ---- joining, leaving, changing level ----

    /** The client enters the server player's level as its own player. */
    private void join(ServerPlayer sp) {
        ClientLevel level = new ClientLevel(connection, sp.serverLevel());
        LocalPlayer player = newPlayer(level, sp);
        mc.setLevel(server, connection, level, player);
        mc.setScreen(null);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        pullFromServer(sp, true);
    }

    private LocalPlayer newPlayer(ClientLevel level, ServerPlayer sp) {
        LocalPlayer player = new LocalPlayer(mc, level, connection);
        player.setId(sp.getId());
        player.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
        player.setYHeadRot(sp.getYRot());
        sentPosition = sp.position();
        sentYRot = sp.getYRot();
        sentXRot = sp.getXRot();
        return player;
    }

    /** The server's player moved to another level, or respawned as a new object: a new client level and player. */
    private void rejoin(ServerPlayer sp) {
        LocalPlayer old = mc.player;
        ClientLevel oldLevel = mc.level;
        connection.setServerPlayer(sp);
        sp.movedByClient = true;
        ClientLevel level = oldLevel.source() == sp.serverLevel() ? oldLevel : new ClientLevel(connection, sp.serverLevel());
        if (level != oldLevel) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(oldLevel));
        }
        LocalPlayer player = newPlayer(level, sp);
        player.input = old.input;
        player.getInventory().selected = old.getInventory().selected;
        mc.setLevel(server, connection, level, player);
        if (level != oldLevel) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, player));
        pullFromServer(sp, true);
        System.out.println("[Client] Now in " + level.dimension().location() + " at " + player.blockPosition().toShortString());
    }

    private void leave() {
        if (mc.player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        }
        if (mc.level != null) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(mc.level));
        }
        mc.setScreen(null);
        mc.clearClientLevel();
        server.getPlayerList().remove(connection.serverPlayer());
    }

    // ---- the loop ----

    /** 20 ticks a second: the input between ticks, the client's tick, the server's, then one frame. */
    private void run(LinkedBlockingQueue<String> lines) throws InterruptedException {
        // This draws one frame per tick and ticks the server on this same thread, while vanilla
        // draws frames apart from ticks and runs the integrated server on its own thread.
        long next = System.nanoTime();
        while (server.isRunning() && mc.isRunning()) {
            if (!readInput(lines)) {
                return;
            }
            tick();
            long due = next + 50_000_000L;
            long sleep = due - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                next = due;
            } else {
                next = System.nanoTime();
            }
        }
    }

    private void tick() {
        ticks++;
        pullFromServer(connection.serverPlayer(), false);
        if (pending != null && pending.tick()) {
            pending = null;
        }
        held.entrySet().removeIf(e -> {
            boolean done = ticks > e.getValue();
            if (done) {
                e.getKey().setDown(false);
            }
            return done;
        });
        mc.tick();
        pushToServer();
        if (!mc.isPaused()) {
            long due = System.nanoTime() + 50_000_000L;
            server.tickServer(() -> System.nanoTime() < due);
        }
        ServerPlayer now = server.getPlayerList().getPlayer(connection.serverPlayer().getUUID());
        if (now != null && (now != connection.serverPlayer() || now.level() != mc.level.source())) {
            rejoin(now);
        }
        pullFromServer(connection.serverPlayer(), false);
        mc.renderFrame(1.0F);
    }

    // ---- client and server ----

    /** Where the client's player went, as the movement packet tells the server. */
    private void pushToServer() {
        // Vanilla sends a movement packet that the server checks before accepting it, while here
        // the server player is moved directly to where the client is.
        ServerPlayer sp = connection.serverPlayer();
        LocalPlayer p = mc.player;
        if (sp == null || p == null) {
            return;
        }
        sp.setShiftKeyDown(p.isShiftKeyDown());
        sp.setSprinting(p.isSprinting());
        // The server moves its player the way the client went (its steps heard there), then puts it where the client is.
        sp.move(net.minecraft.world.entity.MoverType.PLAYER, p.position().subtract(sp.position()));
        sp.absMoveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        sp.setYHeadRot(p.getYHeadRot());
        sp.setOnGround(p.onGround());
        sp.fallDistance = p.fallDistance;
        sp.getInventory().selected = p.getInventory().selected;
        if (p.takeJumped()) {
            sp.jumpFromGround();
        }
        sp.setDeltaMovement(p.getDeltaMovement());
        float fall = p.takePendingFall();
        if (fall > 0 && !sp.isSpectator()) {
            sp.causeFallDamage(fall, 1.0F, sp.damageSources().fall());
        }
        sentPosition = sp.position();
        sentYRot = sp.getYRot();
        sentXRot = sp.getXRot();
    }

    /** What the server decides about the player: where it was put, how it was pushed, what it has, how it is. */
    private void pullFromServer(ServerPlayer sp, boolean all) {
        // Vanilla syncs these values through separate packets as they change, while here every
        // listed value is copied on each call.
        LocalPlayer p = mc.player;
        if (sp == null || p == null) {
            return;
        }
        if (all || sp.position().distanceToSqr(sentPosition) > 1.0E-8 || sp.getYRot() != sentYRot || sp.getXRot() != sentXRot) {
            p.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
            p.setDeltaMovement(Vec3.ZERO);
            sentPosition = sp.position();
            sentYRot = sp.getYRot();
            sentXRot = sp.getXRot();
        }
        if (all) {
            // The carried item's slot, as the server sends it at login and respawn.
            p.getInventory().selected = sp.getInventory().selected;
        }
        if (sp.hurtMarked) {
            sp.hurtMarked = false;
            p.setDeltaMovement(sp.getDeltaMovement());
        }
        Inventory from = sp.getInventory();
        Inventory to = p.getInventory();
        for (int i = 0; i < from.items.size(); i++) {
            to.items.set(i, from.items.get(i).copy());
        }
        for (int i = 0; i < from.armor.size(); i++) {
            to.armor.set(i, from.armor.get(i).copy());
        }
        to.offhand.set(0, from.offhand.get(0).copy());
        for (var a : SYNCED_ATTRIBUTES) {
            AttributeInstance there = sp.getAttribute(a);
            AttributeInstance here = p.getAttribute(a);
            here.setBaseValue(there.getBaseValue());
            here.removeModifiers();
            for (AttributeModifier m : there.getModifiers()) {
                here.addTransientModifier(m);
            }
        }
        p.setHealth(sp.getHealth());
        p.setAbsorptionAmount(sp.getAbsorptionAmount());
        p.setAirSupply(sp.getAirSupply());
        p.getFoodData().setFoodLevel(sp.getFoodData().getFoodLevel());
        p.getFoodData().setSaturation(sp.getFoodData().getSaturationLevel());
        p.getActiveEffectsMap().clear();
        p.getActiveEffectsMap().putAll(sp.getActiveEffectsMap());
        p.getAbilities().flying = sp.getAbilities().flying;
        p.getAbilities().mayfly = sp.getAbilities().mayfly;
        p.getAbilities().instabuild = sp.getAbilities().instabuild;
        p.getAbilities().invulnerable = sp.getAbilities().invulnerable;
        p.getAbilities().mayBuild = sp.getAbilities().mayBuild;
        p.experienceLevel = sp.experienceLevel;
        p.totalExperience = sp.totalExperience;
        p.experienceProgress = sp.experienceProgress;
        p.setRemainingFireTicks(sp.getRemainingFireTicks());
        if (sp.containerMenu instanceof ChestMenu chest && !(mc.screen instanceof ContainerScreen)) {
            // The client screen wraps the server's own ChestMenu, while vanilla's client builds
            // its own menu when an open-screen packet arrives.
            mc.setScreen(new ContainerScreen(chest, p.getInventory(), Component.translatable("container.chest")));
        } else if (sp.containerMenu == sp.inventoryMenu && mc.screen instanceof AbstractContainerScreen<?>) {
            mc.setScreen(null);
        }
    }

    // ---- input ----

    /** Reads lines until one needs ticks to pass; false when the game is to end. */
    private boolean readInput(LinkedBlockingQueue<String> lines) {
        while (pending == null && ticks >= waitUntil && !lines.isEmpty()) {
            String line = lines.poll().strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (!handle(line)) {
                    return false;
                }
            } catch (RuntimeException e) {
                System.out.println("[Client] " + line + ": " + e);
            }
        }
        return true;
    }

    private boolean handle(String line) {
        if (line.startsWith("/")) {
            connection.sendCommand(line.substring(1));
            return true;
        }
        String[] w = line.split("\\s+");
        Options o = mc.options;
        LocalPlayer p = mc.player;
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "quit", "exit" -> {
                return false;
            }
            case "help" -> System.out.println(HELP);
            case "wait" -> waitUntil = ticks + Long.parseLong(w[1]);
            case "walk" -> {
                KeyMapping key = switch (w[1].toLowerCase(Locale.ROOT)) {
                    case "forward" -> o.keyUp;
                    case "back" -> o.keyDown;
                    case "left" -> o.keyLeft;
                    case "right" -> o.keyRight;
                    default -> throw new IllegalArgumentException("walk forward, back, left or right");
                };
                double blocks = w.length > 2 ? Double.parseDouble(w[2]) : 1;
                Vec3 from = p.position();
                int[] ticks = {0};
                key.setDown(true);
                pending = () -> {
                    double moved = Math.hypot(mc.player.getX() - from.x, mc.player.getZ() - from.z);
                    if (moved >= blocks || ++ticks[0] > 40 + blocks * 20) {
                        key.setDown(false);
                        System.out.printf(Locale.ROOT, "[Client] Walked %.2f blocks in %d ticks%n", moved, ticks[0]);
                        return true;
                    }
                    return false;
                };
            }
            case "look" -> {
                float yaw = Float.parseFloat(w[1]);
                float pitch = w.length > 2 ? Math.max(-90, Math.min(90, Float.parseFloat(w[2]))) : p.getXRot();
                p.setYRot(yaw);
                p.setXRot(pitch);
                p.yRotO = yaw;
                p.xRotO = pitch;
                p.setYHeadRot(yaw);
            }
            case "jump" -> {
                o.keyJump.setDown(true);
                int[] ticks = {0};
                pending = () -> {
                    if (!mc.player.onGround() || ++ticks[0] > 10) {
                        o.keyJump.setDown(false);
                        return true;
                    }
                    return false;
                };
            }
            case "sneak" -> o.keyShift.setDown(on(w));
            case "sprint" -> o.keySprint.setDown(on(w));
            case "use" -> {
                KeyMapping.click(o.keyUse.getKey());
                int hold = w.length > 1 ? Integer.parseInt(w[1]) : 0;
                o.keyUse.setDown(hold > 0);
                int[] ticks = {0};
                pending = hold <= 0 ? null : () -> {
                    if (++ticks[0] >= hold) {
                        o.keyUse.setDown(false);
                        return true;
                    }
                    return false;
                };
            }
            case "attack" -> {
                KeyMapping.click(o.keyAttack.getKey());
                o.keyAttack.setDown(true);
                int[] ticks = {0};
                pending = () -> {
                    ticks[0]++;
                    boolean done = ticks[0] > 1 && !mc.gameMode.isDestroying() || ticks[0] > 600;
                    if (done) {
                        o.keyAttack.setDown(false);
                        System.out.println("[Client] Attack held " + ticks[0] + " ticks");
                    }
                    return done;
                };
            }
            case "drop" -> KeyMapping.click(o.keyDrop.getKey());
            case "slot" -> p.getInventory().selected = Math.floorMod(Integer.parseInt(w[1]), 9);
            case "key" -> {
                if (w.length < 2) {
                    KeyMapping.all().forEach(k -> System.out.println("  " + k.getName() + " (" + k.getCategory() + ")"));
                    return true;
                }
                KeyMapping key = KeyMapping.byName(w[1]);
                if (key == null) {
                    System.out.println("[Client] No key mapping " + w[1] + " (\"key\" lists them)");
                    return true;
                }
                KeyMapping.click(key.getKey());
                key.setDown(true);
                held.put(key, ticks + (w.length > 2 ? Integer.parseInt(w[2]) : 1));
            }
            case "scroll" -> mc.mouseHandler.onScroll(Double.parseDouble(w[1]));
            case "speak" -> speak(Double.parseDouble(w[1]), w.length > 2 && w[2].equalsIgnoreCase("whisper"));
            case "click" -> {
                int x = Integer.parseInt(w[1]);
                int y = Integer.parseInt(w[2]);
                var window = mc.getWindow();
                mc.mouseHandler.setPosition((x + 0.5) * window.getScreenWidth() / window.getGuiScaledWidth(),
                        (y + 0.5) * window.getScreenHeight() / window.getGuiScaledHeight());
                if (mc.screen != null) {
                    mc.screen.mouseClicked(x + 0.5, y + 0.5, 0);
                } else {
                    System.out.println("[Client] No screen is open");
                }
            }
            case "close", "esc" -> {
                if (mc.screen != null) {
                    mc.screen.keyPressed(256, 0, 0);
                }
            }
            case "f3" -> mc.getDebugOverlay().toggleOverlay();
            case "respawn" -> {
                if (connection.serverPlayer().isDeadOrDying()) {
                    // Vanilla's client asks the server to respawn with a client command packet,
                    // while here the player list respawns the player directly.
                    rejoin(server.getPlayerList().respawn(connection.serverPlayer(), false));
                } else {
                    System.out.println("[Client] The player is alive");
                }
            }
            case "screen" -> printScreen();
            case "draws" -> {
                RenderSystem.DRAWN.forEach((what, n) -> System.out.println("  " + n + " vertices " + what));
                mc.particleEngine.lastDrawn.forEach((type, n) -> System.out.println("  " + n + " particles " + type));
            }
            case "sounds" -> {
                var played = mc.getSoundManager().engine().played;
                for (int i = soundsShown; i < played.size(); i++) {
                    System.out.println("  " + played.get(i));
                }
                soundsShown = played.size();
                mc.getSoundManager().engine().playing().forEach(s -> System.out.println("  playing " + s));
            }
            case "where" -> printWhere();
            case "tooltip" -> {
                var held = p.getMainHandItem();
                if (held.isEmpty()) {
                    System.out.println("[Client] Nothing held");
                } else {
                    held.getTooltipLines(net.minecraft.world.item.Item.TooltipContext.of(mc.level), p,
                            net.minecraft.world.item.TooltipFlag.NORMAL).forEach(c -> System.out.println("  " + c.getString()));
                }
            }
            default -> System.out.println("[Client] Unknown word " + w[0] + " (\"help\" lists them)");
        }
        return true;
    }

    /** The voice chat client sends one 20 ms frame (48 kHz, a 400 Hz square tone whose level is the given dBFS) from the player. */
    private void speak(double dbfs, boolean whisper) {
        short level = (short) Math.min(32767, Math.round(32768 * Math.pow(10, dbfs / 20)));
        byte[] frame = new byte[960 * 2];
        for (int i = 0; i < 960; i++) {
            short s = (short) (i / 60 % 2 == 0 ? level : -level);
            frame[2 * i] = (byte) s;
            frame[2 * i + 1] = (byte) (s >> 8);
        }
        de.maxhenkel.voicechat.Voicechat.microphone(connection.serverPlayer().getUUID(), frame, whisper);
    }

    private static boolean on(String[] w) {
        return w.length < 2 || !w[1].equalsIgnoreCase("off");
    }

    private void printScreen() {
        System.out.println("[Client] Screen: " + (mc.screen == null ? "none (in game)" : mc.screen.getTitle().getString()
                + " (" + mc.screen.getClass().getSimpleName() + ")") + ", " + GuiGraphics.fills() + " fills");
        for (String s : GuiGraphics.drawn()) {
            System.out.println("  " + s);
        }
    }

    private void printWhere() {
        LocalPlayer p = mc.player;
        var held = p.getMainHandItem();
        System.out.printf(Locale.ROOT, "[Client] %s at %.2f %.2f %.2f, yaw %.1f pitch %.1f, %s%s, health %.1f, food %d, air %d, held %s%n",
                mc.level.dimension().location(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(),
                p.onGround() ? "on ground" : "in the air", p.isInWater() ? ", in water" : "", p.getHealth(),
                p.getFoodData().getFoodLevel(), p.getAirSupply(),
                held.isEmpty() ? "nothing" : held.getCount() + " " + BuiltInRegistries.ITEM.getKey(held.getItem()));
        if (mc.hitResult != null) {
            System.out.println("  looking at " + switch (mc.hitResult.getType()) {
                case BLOCK -> {
                    var hit = (net.minecraft.world.phys.BlockHitResult) mc.hitResult;
                    yield BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(hit.getBlockPos()).getBlock()) + " at "
                            + hit.getBlockPos().toShortString() + " (" + hit.getDirection() + " face)";
                }
                case ENTITY -> ((net.minecraft.world.phys.EntityHitResult) mc.hitResult).getEntity().toString();
                case MISS -> "nothing";
            });
        }
        if (!p.getActiveEffects().isEmpty()) {
            System.out.println("  effects " + p.getActiveEffects().stream().map(e -> e.getEffect().unwrapKey()
                    .map(k -> k.location().toString()).orElse("?") + " amplifier " + e.getAmplifier() + ", "
                    + (e.isInfiniteDuration() ? "infinite" : e.getDuration() + " ticks")).toList());
        }
        for (var slot : new net.minecraft.world.entity.EquipmentSlot[] {net.minecraft.world.entity.EquipmentSlot.HEAD,
                net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
            if (!p.getItemBySlot(slot).isEmpty()) {
                System.out.println("  wears " + BuiltInRegistries.ITEM.getKey(p.getItemBySlot(slot).getItem()) + " on " + slot.name().toLowerCase(Locale.ROOT));
            }
        }
    }

    @FunctionalInterface
    private interface Pending {
        /** One tick of the word's work; true when it is done. */
        boolean tick();
    }
}
