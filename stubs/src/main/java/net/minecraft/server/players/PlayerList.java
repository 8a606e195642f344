// Stand-in for Minecraft's PlayerList: the players on the server, their permission levels, joining (read back from
// playerdata/<uuid>.dat in the world folder), leaving (saved there) and respawning.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.Map<UUID, net.minecraft.server.PlayerAdvancements> advancements = new java.util.HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** Puts a player into its level (the saved one, for a player saved before) and tells the mod it logged in. */
    public void placeNewPlayer(ServerPlayer player) {
        ServerLevel level = load(player).map(tag -> server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("Dimension"))))).orElse(null);
        players.add(player);
        (level != null ? level : player.serverLevel()).addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        getPlayerAdvancements(player).flushDirty(player);
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.disconnect();
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        advancements.remove(player.getUUID());
    }

    /** The player's advancements, read from the world's advancements folder when first asked for and kept while they play. */
    public net.minecraft.server.PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        net.minecraft.server.PlayerAdvancements made = advancements.computeIfAbsent(player.getUUID(),
                id -> new net.minecraft.server.PlayerAdvancements(server.getAdvancements(), this,
                        server.getServerDirectory().resolve("world").resolve("advancements").resolve(id + ".json"), player));
        made.setPlayer(player);
        return made;
    }

    /** A message for the console and every player's chat (or action bar). */
    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) {
            p.sendSystemMessage(message, overlay);
        }
    }

    private Path playerFile(ServerPlayer player) {
        return server.getServerDirectory().resolve("world").resolve("playerdata").resolve(player.getUUID() + ".dat");
    }

    /** Reads the player's saved data into it: its place, inventory and persistent data; the data, if it was saved before. */
    public Optional<CompoundTag> load(ServerPlayer player) {
        if (!Files.exists(playerFile(player))) {
            return Optional.empty();
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(playerFile(player));
            player.load(tag);
            return Optional.of(tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAll() {
        players.forEach(this::save);
    }

    protected void save(ServerPlayer player) {
        try {
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), playerFile(player));
            getPlayerAdvancements(player).save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Brings a dead player back at its spawn, as a new object, through Clone and PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer old, boolean endConquered) {
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        if (level == null) {
            level = server.overworld();
        }
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile(), net.minecraft.server.level.ClientInformation.createDefault());
        fresh.connection = old.connection;
        fresh.setGameMode(old.gameMode.getGameModeForPlayer());
        var at = old.getRespawnPosition() != null ? old.getRespawnPosition() : level.getSharedSpawnPos();
        fresh.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        old.remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        players.set(players.indexOf(old), fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !endConquered));
        level.addFreshEntity(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, endConquered));
        return fresh;
    }
}
