// Stand-in for Minecraft's ServerChunkCache: which chunks of a level are loaded — near players, around spawn, or held by
// tickets — and ChunkEvent.Load when one first loads; each chunk saved to a file of its own in the level's region folder.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerChunkCache {
    public static final int VIEW_DISTANCE = 4;
    private final ServerLevel level;
    private final Long2ObjectOpenHashMap<LevelChunk> loaded = new Long2ObjectOpenHashMap<>();
    private final Set<Long> everLoaded = new HashSet<>();
    private final Map<String, Integer> tickets = new HashMap<>();
    private final net.minecraft.world.level.chunk.ChunkGenerator generator;
    private final Path regionFolder;
    /** The entities of saved chunks not loaded yet, as saved: they join when their chunk loads. */
    private final Map<Long, ListTag> unjoined = new HashMap<>();
    /** The level's entities, each with the players that see it. */
    private final Map<net.minecraft.world.entity.Entity, ServerEntity> entityMap = new java.util.LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator, Path regionFolder) {
        this.level = level;
        this.generator = generator;
        this.regionFolder = regionFolder;
    }

    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() {
        return generator;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return loaded.containsKey(ChunkPos.asLong(x, z));
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk have = getChunkNow(x, z);
        return have != null || !load ? have : load(x, z);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.put(type + "@" + pos.toLong(), radius);
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                getChunk(pos.x + x, pos.z + z, true);
            }
        }
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.remove(type + "@" + pos.toLong());
    }

    /** Sends a packet about an entity to every player that sees it. */
    public void broadcast(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        ServerEntity tracked = entityMap.get(entity);
        if (tracked != null) {
            tracked.broadcast(packet);
        }
    }

    /** Sends a packet about an entity to every player that sees it, and to the entity itself when it is a player. */
    public void broadcastAndSend(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        broadcast(entity, packet);
        if (entity instanceof ServerPlayer player) {
            player.connection.send(packet);
        }
    }

    /** The entities that joined the level since last tick are tracked, those that left are taken from their players; each sends its changes. */
    private void trackEntities() {
        java.util.List<net.minecraft.world.entity.Entity> all = level.getAllEntities();
        java.util.Set<net.minecraft.world.entity.Entity> here = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        here.addAll(all);
        entityMap.values().removeIf(tracked -> {
            boolean gone = !here.contains(tracked.entity());
            if (gone) {
                tracked.broadcastRemoved();
            }
            return gone;
        });
        java.util.List<ServerPlayer> players = level.players();
        for (net.minecraft.world.entity.Entity e : all) {
            ServerEntity tracked = entityMap.computeIfAbsent(e, x -> new ServerEntity(level, x));
            tracked.updatePlayers(players);
            tracked.sendChanges();
        }
    }

    private LevelChunk load(int x, int z) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z));
        loaded.put(chunk.getPos().toLong(), chunk);
        boolean fresh = everLoaded.add(chunk.getPos().toLong());
        level.structureManager().generate(chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, fresh));
        ListTag saved = unjoined.remove(chunk.getPos().toLong());
        if (saved != null) {
            level.addLegacyChunkEntities(saved.stream().flatMap(t -> EntityType.create((CompoundTag) t, level).stream()));
        }
        return chunk;
    }

    /** Reads every saved chunk: its blocks, block entities and ticks at once, its entities when it loads; none generates again. */
    public void read() {
        if (!Files.isDirectory(regionFolder)) {
            return;
        }
        try (var files = Files.list(regionFolder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".dat")).toList()) {
                CompoundTag tag = NbtIo.readCompressed(file);
                ChunkPos pos = new ChunkPos(tag.getInt("xPos"), tag.getInt("zPos"));
                unjoined.put(pos.toLong(), ChunkSerializer.read(level, tag));
                everLoaded.add(pos.toLong());
                level.structureManager().setPlaced(pos);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes each chunk that was generated or holds set blocks, block entities or entities, to c.<x>.<z>.dat. */
    public void save() {
        Map<Long, SortedSet<Integer>> sections = new HashMap<>();
        Map<Long, List<BlockEntity>> blockEntities = new HashMap<>();
        Map<Long, ListTag> entities = new HashMap<>();
        unjoined.forEach((c, saved) -> entities.put(c, saved.copy()));
        everLoaded.forEach(c -> sections.put(c, new TreeSet<>()));
        for (long p : level.setBlockPositions()) {
            sections.computeIfAbsent(ChunkPos.asLong(BlockPos.getX(p) >> 4, BlockPos.getZ(p) >> 4), c -> new TreeSet<>())
                    .add(BlockPos.getY(p) >> 4);
        }
        for (BlockEntity be : level.blockEntities()) {
            blockEntities.computeIfAbsent(ChunkPos.asLong(be.getBlockPos()), c -> new ArrayList<>()).add(be);
        }
        for (Entity e : level.getAllEntities()) {
            CompoundTag tag = new CompoundTag();
            if (e.save(tag)) {
                entities.computeIfAbsent(ChunkPos.asLong(e.blockPosition()), c -> new ListTag()).add(tag);
            }
        }
        Set<Long> chunks = new HashSet<>(sections.keySet());
        chunks.addAll(blockEntities.keySet());
        chunks.addAll(entities.keySet());
        try {
            for (long c : chunks) {
                ChunkPos pos = new ChunkPos(c);
                NbtIo.writeCompressed(ChunkSerializer.write(level, pos, sections.getOrDefault(c, new TreeSet<>()),
                        blockEntities.getOrDefault(c, List.of()), entities.getOrDefault(c, new ListTag())),
                        regionFolder.resolve("c." + pos.x + "." + pos.z + ".dat"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the chunks within view of each player and around the spawn, and unloads the rest that no ticket holds. */
    public void tick() {
        Set<Long> want = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            ChunkPos c = new ChunkPos(p.blockPosition());
            for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++) {
                for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) {
                    want.add(ChunkPos.asLong(c.x + x, c.z + z));
                }
            }
        }
        if (level.dimension() == net.minecraft.world.level.Level.OVERWORLD) {
            ChunkPos s = new ChunkPos(level.getSharedSpawnPos());
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    want.add(ChunkPos.asLong(s.x + x, s.z + z));
                }
            }
        }
        for (String t : tickets.keySet()) {
            long at = Long.parseLong(t.substring(t.indexOf('@') + 1));
            int r = tickets.get(t);
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    want.add(ChunkPos.asLong(ChunkPos.getX(at) + x, ChunkPos.getZ(at) + z));
                }
            }
        }
        for (long c : want) {
            if (!loaded.containsKey(c)) {
                load(ChunkPos.getX(c), ChunkPos.getZ(c));
            }
        }
        loaded.keySet().removeIf(c -> !want.contains(c));
        trackEntities();
    }
}
