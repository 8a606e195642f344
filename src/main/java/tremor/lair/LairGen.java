package tremor.lair;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import tremor.Tremor;
import tremor.block.RubbleCacheBlockEntity;
import tremor.core.lair.LairShape;
import tremor.core.math.SeedMix;

/**
 * Registers the generated lair structure, adopts generated lairs found near players into
 * {@link WorldLairData}, fills their caches, and provides the {@code /tremor lairgen} debug commands.
 */
public final class LairGen {

    /**
     * Both registers are bound to the mod bus in register(), which must run before the registries
     * are frozen.
     */
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "tremor");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "tremor");

    /**
     * The outer lambda is the supplier the deferred register calls; the inner one is the
     * StructureType itself, whose codec is LairStructure.CODEC.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<LairStructure>> TYPE =
            TYPES.register("lair", () -> () -> LairStructure.CODEC);
    /**
     * The cast selects the contextless form, so Piece must have a constructor that takes only its
     * saved tag.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECES.register("lair", () -> (StructurePieceType.ContextlessType) LairStructure.Piece::new);

    /**
     * go and onServerTick look this key up in the structure registry and do nothing when it has no
     * entry.
     */
    public static final ResourceKey<Structure> LAIR =
            ResourceKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("tremor", "lair"));

    /** How far around each player, in chunks, the scan looks for lair starts. */
    static final int REACH = 5;

    private LairGen() {}

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        PIECES.register(modBus);
    }

    public static void registerGame(IEventBus game) {
        game.addListener(LairGen::onServerTick);
        // SEEN is cleared on stop, so the next server started in the same process scans its starts
        // again.
        game.addListener((ServerStoppedEvent event) -> { SEEN.clear(); FILLED.clear(); });
        // `/tremor lairgen check` reports on the nearest adopted lair; `/tremor lairgen go`
        // jumps above the nearest generated one.
        game.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(
                Commands.literal("tremor").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("lairgen").then(Commands.literal("check")
                                .executes(ctx -> check(ctx.getSource())))
                                .then(Commands.literal("go").executes(ctx -> go(ctx.getSource()))))));
    }

    /**
     * Teleports the player high above the nearest lair start placed by the world generator,
     * searching with a radius of 100.
     */
    private static int go(CommandSourceStack source)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Throws for sources that are not players, so the command fails from the console.
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        var lair = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getHolder(LAIR).orElse(null);
        // The generator is asked for the nearest start within a radius of 100; false means starts
        // already found are not skipped.
        var found = lair == null ? null : level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, net.minecraft.core.HolderSet.direct(lair),
                        player.blockPosition(), 100, false);
        if (found == null) {
            source.sendFailure(Component.literal("No lair of the world's generation near"));
            return 0;
        }
        BlockPos at = found.getFirst();
        // The height is always 200, whatever the terrain. The empty flag set makes the coordinates
        // absolute, and pitch 60 looks down.
        player.teleportTo(level, at.getX() + 0.5, 200.0, at.getZ() + 0.5,
                java.util.Set.of(), player.getYRot(), 60);
        source.sendSuccess(() -> Component.literal("Over the start of a generated lair at "
                + at.getX() + " " + at.getZ()), false);
        return 1;
    }

    /** Once a second, look where players are. */
    private static void onServerTick(ServerTickEvent.Post event) {
        // Runs on ticks 7, 27, 47 and so on: once every 20 ticks.
        if (event.getServer().getTickCount() % 20 != 7) return;
        // Only the overworld is scanned.
        ServerLevel level = event.getServer().getLevel(Level.OVERWORLD);
        Structure lair = level == null ? null
                : level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(LAIR);
        if (lair == null) return;
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            // With REACH 5 this is an 11 by 11 square, 121 chunks per player.
            for (int cx = at.x - REACH; cx <= at.x + REACH; cx++) {
                for (int cz = at.z - REACH; cz <= at.z + REACH; cz++) {
                    ChunkAccess chunk = level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk == null) continue; // only ever read chunks that are truly loaded
                    // Each reference is the packed position of a start's chunk. Many chunks can
                    // reference the same start.
                    LongIterator it = chunk.getReferencesForStructure(lair).iterator();
                    while (it.hasNext()) {
                        long start = it.nextLong();
                        // SEEN.add is false for a repeat, so each start reaches adopt at most once
                        // per run. This holds even when adopt records nothing.
                        if (SEEN.add(start)) adopt(level, lair, new ChunkPos(start));
                    }
                }
            }
        }
        // Fill the caches of formed, unspent lairs that have a player within 64 blocks.
        WorldLairData data = WorldLairData.get(level);
        // This runs every second, but fill skips caches that are not empty, so a filled cache is
        // not topped up.
        for (WorldLairData.Lair l : data.lairs()) {
            if (!l.formed || l.spent) continue;
            boolean near = level.players().stream().anyMatch(p ->
                    WorldLairs.about(l, p.getX(), p.getZ(), 64));
            if (near) fill(level, l);
        }
    }

    /** Lair starts already looked at this run. */
    private static final Set<Long> SEEN = new HashSet<>();

    /** Caches, by lair id and cache index, already looked at by fill this run. */
    private static final Set<String> FILLED = new HashSet<>();

    /** Records the generated lair starting in this chunk as a world lair, unless one is already recorded at its origin. */
    private static void adopt(ServerLevel level, Structure structure, ChunkPos chunk) {
        // The start's chunk may lie outside the scanned square. getChunk brings it to at least
        // STRUCTURE_STARTS.
        StructureStart start = level.getChunk(chunk.x, chunk.z, ChunkStatus.STRUCTURE_STARTS)
                .getStartForStructure(structure);
        // Only the first piece is read. It carries the origin, seed and counts.
        if (start == null || !start.isValid() || start.getPieces().isEmpty()
                || !(start.getPieces().get(0) instanceof LairStructure.Piece p)) return;
        WorldLairData data = WorldLairData.get(level);
        // SEEN lasts only for this run; matching saved lairs by origin stops a new run from
        // adopting the same lair twice.
        if (data.lairs().stream().anyMatch(l -> l.x == p.x && l.y == p.y && l.z == p.z)) return;
        LairShape shape = p.plan().shape();
        WorldLairData.Lair lair = data.add(p.x, p.y, p.z, p.seed, shape,
                p.chambers, p.sleepers, p.sentries, p.caches, level.getGameTime());
        // Generated lairs are already built, so they count as formed at once.
        lair.formed = true;
        // Without this, the new lair and its formed flag would not be saved.
        data.setDirty();
        Tremor.LOGGER.info("World lair #{} of the world's generation adopted at {} {} {} "
                        + "(seed {}, heart at {})", lair.id, lair.x, lair.y, lair.z, lair.seed,
                WorldLairs.heart(lair).toShortString());
    }

    /**
     * `/tremor lairgen check`: counts how many of the nearest adopted lair's planned air cells are
     * open in the world, lists blocks standing where the lair did not place any, and writes the
     * plan flattened to `lairgen-plan-<id>.png` in the server directory. Only loaded positions
     * are read.
     */
    private static int check(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        Vec3 at = source.getPosition();
        WorldLairData.Lair lair = WorldLairData.get(level).lairs().stream()
                .min(java.util.Comparator.comparingDouble(l -> l.distance(at.x, at.z)))
                .orElse(null);
        if (lair == null) {
            source.sendFailure(Component.literal("No lair adopted yet"));
            return 0;
        }
        LairShape shape = WorldLairs.shape(lair);
        // Bounds are inclusive: min 0 and max 9 give 10 columns.
        int w = shape.max[0] - shape.min[0] + 1;
        int d = shape.max[2] - shape.min[2] + 1;
        // Pixels per column in the image.
        int scale = 4;
        int[][] top = new int[w][d];
        int[][] open = new int[w][d];
        boolean[][] wrong = new boolean[w][d]; // a column with a blocked air cell
        int air = 0, opened = 0, unloaded = 0;
        // Cells the lair fills itself: the socket, the heart's block and the cache footprints;
        // a block anywhere else in the air is a stray.
        Set<Long> laid = new HashSet<>();
        shape.socket.forEach(s -> laid.add(LairShape.key(s[0], s[1], s[2])));
        laid.add(LairShape.key(shape.heartAt[0], shape.heartAt[1], shape.heartAt[2]));
        for (int[] c : shape.caches) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 1; dy++) laid.add(LairShape.key(c[0] + dx, c[1] + dy, c[2] + dz));
        }
        StringBuilder odd = new StringBuilder();
        Map<String, Integer> kinds = new TreeMap<>();
        int strays = 0;
        for (long key : shape.air.keySet()) {
            int[] c = LairShape.cell(key);
            int i = c[0] - shape.min[0], j = c[2] - shape.min[2];
            // Height is counted from 1, so 0 in top or open means the column has no cell. A cell
            // at min[1] gives 1.
            int cliff = c[1] - shape.min[1] + 1;
            top[i][j] = Math.max(top[i][j], cliff);
            BlockPos pos = WorldLairs.at(lair, c[0], c[1], c[2]);
            air++;
            // Unloaded cells count as neither open nor blocked.
            if (!level.isLoaded(pos)) { unloaded++; continue; }
            // A cell counts as open when its block has no collision shape, not only when it is
            // air.
            if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                opened++;
                open[i][j] = Math.max(open[i][j], cliff);
            } else {
                wrong[i][j] = true;
                // Blocked cells the lair fills itself mark the column but are not strays.
                if (!laid.contains(key)) {
                    kinds.merge(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString(), 1, Integer::sum);
                    // Only the first 8 strays are listed; the count and the per-block tally go on.
                    if (strays++ < 8) odd.append(' ').append(pos.toShortString()).append(' ')
                            .append(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
                }
            }
        }
        // Two panels: the planned air's height per column, then the open part of it, with
        // blocked columns that have nothing open in red.
        int span = shape.max[1] - shape.min[1] + 1;
        // Two panels of w columns with a border column on the left, between and on the right, plus
        // a border row above and below. For example, w=10 and d=8 at scale 4 give 92 by 40 pixels.
        BufferedImage img = new BufferedImage((2 * w + 3) * scale, (d + 2) * scale,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(24, 24, 24));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < w; i++) for (int j = 0; j < d; j++) {
            for (int half = 0; half < 2; half++) {
                int cliff = half == 0 ? top[i][j] : open[i][j];
                if (half == 1 && wrong[i][j] && open[i][j] == 0) {
                    g.setColor(new Color(220, 30, 30));
                } else if (cliff > 0) {
                    // The shade runs from about 60 up to 255 at the top of the span. Blue is 30
                    // higher, capped at 255.
                    int v = 60 + 195 * cliff / span;
                    g.setColor(new Color(v, v, Math.min(255, v + 30)));
                } else continue;
                // The second panel starts w+1 columns to the right of the first.
                g.fillRect((1 + i + half * (w + 1)) * scale, (1 + j) * scale, scale, scale);
            }
        }
        g.dispose();
        Path file = level.getServer().getServerDirectory().resolve("lairgen-plan-" + lair.id + ".png");
        try {
            // A failed write is only logged; the report is still sent.
            ImageIO.write(img, "png", file.toFile());
        } catch (IOException e) {
            Tremor.LOGGER.warn("lairgen check: cannot write {}", file, e);
        }
        String text = String.format(java.util.Locale.ROOT, "Lair #%d (seed %d): %d of %d cells of its air open in the world, %d not loaded, %d blocked, %d of them not the socket nor a cache's%s %s; plan %s",
                lair.id, lair.seed, opened, air, unloaded, air - opened - unloaded,
                strays, odd, kinds, file.toAbsolutePath());
        Tremor.LOGGER.info(text);
        source.sendSuccess(() -> Component.literal(text), false);
        // The command's result is the number of open cells.
        return opened;
    }

    /** Fills the lair's loaded, empty caches from the cache loot table, seeded by the lair's seed and the cache's index. */
    private static void fill(ServerLevel level, WorldLairData.Lair lair) {
        LairShape shape = WorldLairs.shape(lair);
        // The index feeds the loot seed, so each cache gets its own loot, and the same lair and
        // cache always draw the same.
        for (int i = 0; i < shape.caches.size(); i++) {
            int[] c = shape.caches.get(i);
            BlockPos pos = WorldLairs.at(lair, c[0], c[1], c[2]);
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof RubbleCacheBlockEntity cache)) continue;
            // A cache with any stacks, or one already seen by fill this run, is left alone.
            if (!FILLED.add(lair.id + ":" + i) || !cache.stacks().isEmpty()) continue;
            LootTable table = level.getServer().reloadableRegistries().getLootTable(WorldLairs.CACHE_LOOT);
            cache.add(table.getRandomItems(new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                    .create(LootContextParamSets.CHEST), SeedMix.of(lair.seed, 51904 + i)));
            Tremor.LOGGER.info("World lair #{}: cache {} filled, {} stacks", lair.id, i + 1, cache.stacks().size());
        }
    }
}
