package tremor.lair;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.config.TremorConfig;
import tremor.config.WorldLairConfig;
import tremor.core.lair.Grip;
import tremor.core.lair.LairCells;
import tremor.core.lair.LairShape;
import tremor.core.math.SeedMix;

/** A lair start. Finding it carves nothing: each chunk the lair reaches carves its own part as it
 *  generates, rebuilt from the seed the {@link Piece} carries, against the world as it stands there. */
public final class LairStructure extends Structure {

  public static final MapCodec<LairStructure> CODEC = simpleCodec(LairStructure::new);

  /** How many chunks from its start chunk a lair may reach on each side. */
  static final int CHUNKS = 8;
  /** Most lair cells below the mouth a ravine may take before a seed is passed over. */
  static final int RAVINE_MOST = 40;
  /** Grid step, in blocks, of the cave check under the lair's walls. */
  static final int CAVE_SAMPLE = 8;

  public LairStructure(StructureSettings settings) {
    super(settings);
  }

  @Override public StructureType<?> type() {
    return LairGen.TYPE.get();
  }

  @Override protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
    WorldLairConfig config = TremorConfig.COMMON.worldLair;
    if (!config.enabled.get()) return Optional.empty();

    ChunkPos chunk = context.chunkPos();
    // The three draws come in this order; reordering them moves every lair and changes its seed.
    int x = chunk.getMinBlockX() + context.random().nextInt(16);
    int z = chunk.getMinBlockZ() + context.random().nextInt(16);
    long seed = context.random().nextLong();

    ChunkGenerator generator = context.chunkGenerator();
    int surface = generator.getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
        context.heightAccessor(), context.randomState());
    NoiseColumn column = generator.getBaseColumn(x, z, context.heightAccessor(), context.randomState());

    // The mouth needs solid, dry ground with no fluid above it.
    BlockState under = column.getBlock(surface - 1);
    // surface is the first free height, so surface - 1 is the ground block.
    if (under.isAir() || !under.getFluidState().isEmpty() || !column.getBlock(surface).getFluidState().isEmpty()) return Optional.empty();

    int chambers = config.chambers.get();
    int sleepers = config.sleepers.get();
    int sentries = config.sentries.get();
    int caches = config.caches.get();

    var picked = new HashMap<Long, NoiseColumn>();
    long started = System.nanoTime();
    // Ravines come from this world's carvers, so they are replayed once here and checked against each seed.
    List<double[]> ravines = ravines(context, x, z);
    Plan plan = plan(seed, chambers, sleepers, sentries, caches);
    // fits() is cheap and runs first; whole() samples columns only for plans that fit.
    boolean whole = fits(plan, x, z, chunk) && whole(context, plan, x, surface, z, ravines, picked, seed);
    // Up to eight more seeds before the site is given up.
    for (int retry = 0; retry < 8 && !whole; retry++) {
      // Each retry takes the next seed, and that seed is the one stored if the plan passes.
      plan = plan(++seed, chambers, sleepers, sentries, caches);
      whole = fits(plan, x, z, chunk) && whole(context, plan, x, surface, z, ravines, picked, seed);
    }
    LairShape shape = plan.shape;
    Tremor.LOGGER.debug("Lair start at {} {}: {} in {} ms", x, z,
        whole ? "seed " + seed : "no seed whole", (System.nanoTime() - started) / 1_000_000);

    if (!whole) return Optional.empty();
    // The lair has to stay inside the build height.
    if (surface + shape.min[1] < context.heightAccessor().getMinBuildHeight() + 6) return Optional.empty();
    if (surface + 5 >= context.heightAccessor().getMaxBuildHeight()) return Optional.empty();

    // No lair with a chamber in the Deep Dark.
    for (LairShape.Chamber chamber : shape.chambers) {
      Holder<Biome> found = context.biomeSource().getNoiseBiome(QuartPos.fromBlock(x + chamber.x),
          QuartPos.fromBlock(surface + chamber.y), QuartPos.fromBlock(z + chamber.z), context.randomState().sampler());
      if (found.is(Biomes.DEEP_DARK)) return Optional.empty();
    }

    // Every eighth point of the route is sampled: fluid less than 8 blocks down refuses the site, and
    // so does fluid at more than a quarter of the samples.
    int probed = 0, submerged = 0;
    for (int i = 0; i < shape.route.size(); i += 8) {
      double[] at = shape.route.get(i);
      int rx = (int) Math.floor(at[0]), ry = (int) Math.floor(at[1]), rz = (int) Math.floor(at[2]);
      BlockState cell = generator.getBaseColumn(x + rx, z + rz, context.heightAccessor(), context.randomState()).getBlock(surface + ry);
      probed++;
      if (!cell.getFluidState().isEmpty()) { if (ry > -8) return Optional.empty(); submerged++; }
    }
    // For example, 2 wet samples of 10 pass (8 <= 10), while 3 of 10 refuse (12 > 10). With an
    // empty route nothing is probed, and the check passes.
    if (submerged * 4 > probed) return Optional.empty();

    int[] sizes = {chambers, sleepers, sentries, caches};
    // A final copy of the seed, for the lambda.
    long found = seed;
    return Optional.of(new GenerationStub(new BlockPos(x, surface, z),
        pieces -> pieces.addPiece(new Piece(x, surface, z, found, sizes, shape))));
  }

  /** Whether a plan stays clear of ravines and big caves at this spot. More than 40 of its cells below
   *  the mouth inside a ravine, or an estimated more than 450 open cells where its walls below the mouth
   *  would be, turns the seed away. */
  private static boolean whole(GenerationContext context, Plan plan, int x, int y, int z,
      List<double[]> ravines, Map<Long, NoiseColumn> picked, long seed) {
    LairCells cells = plan.cells;
    LairShape p = plan.shape;
    int cut = 0;
    for (double[] r : ravines) {
      // Skip ravine steps that don't reach the lair's bounds.
      if (r[0] + r[3] < x + p.min[0] - 3 || r[0] - r[3] > x + p.max[0] + 3) continue;
      if (r[2] + r[3] < z + p.min[2] - 3 || r[2] - r[3] > z + p.max[2] + 3) continue;
      // Only the bottom is padded, since cells above the mouth are not counted.
      if (r[1] + r[4] < y + p.min[1] - 3 || r[1] - r[4] > y) continue;
      for (int i = 0; i < cells.cells.length; i++) {
        int[] c = LairShape.cell(cells.cells[i]);
        double tx = (x + c[0] + 0.5 - r[0]) / r[3];
        double ty = (y + c[1] - 0.5 - r[1]) / r[4];
        double tz = (z + c[2] + 0.5 - r[2]) / r[3];
        // Only cells below the mouth count.
        if (c[1] < 0 && tx * tx + tz * tz + ty * ty < 1) {
          if (++cut > RAVINE_MOST) break;
        }
      }
    }
    if (cut > RAVINE_MOST) {
      Tremor.LOGGER.info("Lair start at {} {}: seed {} cut by a ravine ({} of its cells), turned another way", x, z, seed, cut);
      PASSED.incrementAndGet();
      return false;
    }

    // Wall cells below the mouth are sampled on an 8-block grid; each open one stands for 64 cells.
    int sampled = 0, reached = 0;
    // Wall cells come first in the cell array, so indices below walls are exactly the walls.
    for (int i = 0; i < cells.walls; i++) {
      int[] c = LairShape.cell(cells.cells[i]);
      // Floor modulo keeps the grid on world multiples of 8 on the negative side too.
      if (c[1] >= 0 || Math.floorMod(x + c[0], CAVE_SAMPLE) != 0 || Math.floorMod(z + c[2], CAVE_SAMPLE) != 0) continue;
      int blockX = x + c[0], blockZ = z + c[2];
      // Keyed by block column, not by chunk, with ChunkPos.asLong only packing the two ints. The
      // map is shared across all retried seeds, so each column is fetched once per site.
      NoiseColumn column = picked.computeIfAbsent(ChunkPos.asLong(blockX, blockZ),
          key -> context.chunkGenerator().getBaseColumn(blockX, blockZ, context.heightAccessor(), context.randomState()));
      sampled++;
      if (column.getBlock(y + c[1]).isAir()) reached++;
      // Stop as soon as the count turns the seed away.
      if (reached * CAVE_SAMPLE * CAVE_SAMPLE > WorldLairs.OPEN_MOST) break;
    }
    // Each open sample counts as 64 cells, so 8 open samples (512) turn the seed away and 7 (448)
    // do not.
    if (reached * CAVE_SAMPLE * CAVE_SAMPLE > WorldLairs.OPEN_MOST) {
      Tremor.LOGGER.info("Lair start at {} {}: seed {} cut by a big cave (about {} cells open where its rock would be, of {} looked at), turned another way",
          x, z, seed, reached * CAVE_SAMPLE * CAVE_SAMPLE, sampled);
      PASSED.incrementAndGet();
      return false;
    }
    return true;
  }

  /**
   * Counts seeds turned away for a ravine or a cave, and is reported in the carving log.
   */
  static final AtomicLong PASSED = new AtomicLong();

  /** Every ravine step the world's canyon carvers would make within 16 chunks of here, replayed from
   *  the seed, each as {x, y, z, horizontal radius, vertical radius}. */
  private static List<double[]> ravines(GenerationContext context, int px, int pz) {
    List<double[]> out = new ArrayList<>();
    ChunkGenerator generator = context.chunkGenerator();
    WorldGenerationContext height = new WorldGenerationContext(generator, context.heightAccessor());
    // Reseeded before every use, so its first seed plays no part.
    WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0));
    int range = 16;
    // This scans 33 by 33 chunks centred on the start's chunk.
    for (int cx = (px >> 4) - range; cx <= (px >> 4) + range; cx++) {
      for (int cz = (pz >> 4) - range; cz <= (pz >> 4) + range; cz++) {
        Holder<Biome> biome = context.biomeSource().getNoiseBiome(QuartPos.fromBlock(cx << 4), 0,
            QuartPos.fromBlock(cz << 4), context.randomState().sampler());
        int index = 0;
        for (Holder<ConfiguredWorldCarver<?>> holder :
            generator.getBiomeGenerationSettings(biome).getCarvers(GenerationStep.Carving.AIR)) {
          ConfiguredWorldCarver<?> carver = holder.value();
          // The seed advances with every AIR carver, canyon or not, so each canyon is replayed
          // with the seed its place in the list gives it.
          random.setLargeFeatureSeed(context.seed() + index, cx, cz);
          index++;
          if (!(carver.config() instanceof CanyonCarverConfiguration canyon)) continue;
          if (!carver.isStartChunk(random)) continue;
          canyon(out, canyon, height, random, carver.worldCarver().getRange(), cx, cz);
        }
      }
    }
    return out;
  }

  /** The canyon carver's walk, without cutting any blocks. */
  private static void canyon(List<double[]> out, CanyonCarverConfiguration config, WorldGenerationContext height,
      RandomSource start, int range, int cx, int cz) {
    // For example, a range of 8 gives (16 - 1) * 16 = 240 blocks.
    int length = (range * 2 - 1) * 16;
    double x = (cx << 4) + start.nextInt(16);
    double y = config.y.sample(start, height);
    double z = (cz << 4) + start.nextInt(16);
    float yaw = start.nextFloat() * (float) (Math.PI * 2);
    float pitch = config.verticalRotation.sample(start);
    double scale = config.yScale.sample(start);
    float width = config.shape.thickness.sample(start);
    int steps = (int) (length * config.shape.distanceFactor.sample(start));

    // The walk uses a second random seeded from the start random, after the start values above are
    // drawn.
    RandomSource random = RandomSource.create(start.nextLong());
    // The carver rolls its width factors here; only the draws are needed, to keep the sequence in step.
    for (int i = 0; i < height.getGenDepth(); i++) {
      if (i == 0 || random.nextInt(config.shape.widthSmoothness) == 0) {
        random.nextFloat();
        random.nextFloat();
      }
    }

    float yawDrift = 0, pitchDrift = 0;
    for (int step = 0; step < steps; step++) {
      // Widest halfway along. For example, with width 3 the radius goes from 1.5 at the ends to
      // 4.5 in the middle.
      double radius = 1.5 + Mth.sin(step * (float) Math.PI / steps) * width;
      double thickness = radius * scale;
      radius *= config.shape.horizontalRadiusFactor.sample(random);
      // Ravines are tallest in the middle of their length.
      float more = 1 - Mth.abs(0.5f - (float) step / steps) * 2;
      float multiplier = config.shape.verticalRadiusDefaultFactor + config.shape.verticalRadiusCenterFactor * more;
      thickness = multiplier * thickness * Mth.randomBetween(random, 0.75f, 1);

      float cosPitch = Mth.cos(pitch), sinPitch = Mth.sin(pitch);
      x += Mth.cos(yaw) * cosPitch;
      y += sinPitch;
      z += Mth.sin(yaw) * cosPitch;
      pitch *= 0.7f;
      pitch += pitchDrift * 0.05f;
      yaw += yawDrift * 0.05f;
      pitchDrift *= 0.8f;
      yawDrift *= 0.5f;
      pitchDrift += (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 2;
      yawDrift += (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 4;
      // The drift draws come first on every step. Only about three steps in four are kept.
      if (random.nextInt(4) != 0) out.add(new double[]{x, y, z, radius, thickness + 1.5});
    }
  }

  /** Whether the plan is passable and stays within {@link #CHUNKS} chunks of the start chunk. */
  private static boolean fits(Plan plan, int x, int z, ChunkPos chunk) {
    LairShape p = plan.shape;
    // Shifting binds looser than + and -, so each side's block is shifted into a chunk, with one
    // block of margin. For example, -1 >> 4 is -1.
    return plan.passable
        && x + p.min[0] - 1 >> 4 >= chunk.x - CHUNKS && x + p.max[0] + 1 >> 4 <= chunk.x + CHUNKS
        && z + p.min[2] - 1 >> 4 >= chunk.z - CHUNKS && z + p.max[2] + 1 >> 4 <= chunk.z + CHUNKS;
  }

  /** A built shape with its cells; the last 12 are kept, since every chunk a lair reaches asks for it again. */
  record Plan(LairShape shape, LairCells cells, boolean passable) {}

  /**
   * Access order is on, so even a get reorders entries; with the eviction rule this keeps the 12
   * plans used last. The map is not thread-safe, which is why plan() locks it around reads as well
   * as writes.
   */
  private static final Map<String, Plan> PLANS = new LinkedHashMap<>(16, 0.75f, true) {
    @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, Plan> eldest) {
      return size() > 12;
    }
  };

  static Plan plan(long seed, int chambers, int sleepers, int sentries, int caches) {
    // The key holds every size as well as the seed, so a config change gives a different plan,
    // while a Piece, which saves its own sizes, keeps rebuilding the lair it was found with.
    String key = seed + "/" + chambers + "/" + sleepers + "/" + sentries + "/" + caches;
    synchronized (PLANS) {
      Plan cached = PLANS.get(key);
      if (cached == null) {
        LairShape shape = new LairShape(seed, chambers, sleepers, sentries, caches);
        cached = new Plan(shape, new LairCells(shape), shape.passable());
        PLANS.put(key, cached);
      }
      return cached;
    }
  }

  /** The piece keeps the mouth, the seed and the sizes, and rebuilds the lair's plan from them. */
  public static final class Piece extends StructurePiece {
    final int x, y, z;
    final long seed;
    final int chambers, sleepers, sentries, caches;

    Piece(int x, int y, int z, long seed, int[] sizes, LairShape p) {
      // The box is padded by 3 blocks on every side. It decides which chunks call postProcess, so
      // it has to hold every cell the lair carves.
      super(LairGen.PIECE.get(), 0, new BoundingBox(
          x + p.min[0] - 3, y + p.min[1] - 3, z + p.min[2] - 3,
          x + p.max[0] + 3, y + p.max[1] + 3, z + p.max[2] + 3));
      this.x = x;
      this.y = y;
      this.z = z;
      this.seed = seed;
      this.chambers = sizes[0];
      this.sleepers = sizes[1];
      this.sentries = sizes[2];
      this.caches = sizes[3];
    }

    /**
     * These tag names must stay the same as in addAdditionalSaveData, or saved lairs rebuild
     * wrong.
     */
    public Piece(CompoundTag tag) {
      super(LairGen.PIECE.get(), tag);
      this.x = tag.getInt("MouthX");
      this.y = tag.getInt("MouthY");
      this.z = tag.getInt("MouthZ");
      this.seed = tag.getLong("Seed");
      this.chambers = tag.getInt("Chambers");
      this.sleepers = tag.getInt("Sleepers");
      this.sentries = tag.getInt("Sentries");
      this.caches = tag.getInt("Caches");
    }

    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
      tag.putInt("MouthX", x);
      tag.putInt("MouthY", y);
      tag.putInt("MouthZ", z);
      tag.putLong("Seed", seed);
      tag.putInt("Chambers", chambers);
      tag.putInt("Sleepers", sleepers);
      tag.putInt("Sentries", sentries);
      tag.putInt("Caches", caches);
    }

    Plan plan() { return LairStructure.plan(seed, chambers, sleepers, sentries, caches); }

    @Override public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                      RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
      long started = System.nanoTime();
      // Pieces of other structures in this chunk are left alone.
      List<BoundingBox> owned = new ArrayList<>();
      // Only other structures' pieces that reach this chunk are kept as no-go boxes.
      for (StructureStart start : structures.startsForStructure(chunk, s -> !(s instanceof LairStructure))) {
        for (StructurePiece piece : start.getPieces()) {
          if (piece.getBoundingBox().intersects(chunkBox)) owned.add(piece.getBoundingBox());
        }
      }
      carve(level, chunkBox, owned);
      long took = System.nanoTime() - started;
      long done = CHUNKS_CARVED.incrementAndGet();
      long total = NANOS.addAndGet(took);
      WORST.accumulateAndGet(took, Math::max);
      // Logs on the first chunk and on every 64th after it.
      if (done % 64 == 1) {
        Tremor.LOGGER.info("Lairs at generation: {} chunks carved, {} ms a chunk, {} ms the longest; {} seeds passed over for a ravine or a cave",
            done, String.format(Locale.ROOT, "%.2f", total / 1e6 / done),
            String.format(Locale.ROOT, "%.2f", WORST.get() / 1e6), PASSED.get());
      }
    }

    private void carve(WorldGenLevel level, BoundingBox chunkBox, List<BoundingBox> owned) {
      Plan plan = plan();
      LairShape p = plan.shape;
      LairCells cells = plan.cells;
      BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
      // The bounds are offsets from the mouth, matching the cell coordinates.
      cells.in(chunkBox.minX() - x, chunkBox.minZ() - z, chunkBox.maxX() - x, chunkBox.maxZ() - z, i -> {
        int[] c = LairShape.cell(cells.cells[i]);
        at.set(x + c[0], y + c[1], z + c[2]);
        if (!chunkBox.isInside(at) || inside(owned, at)) return;
          BlockState existing = level.getBlockState(at);
          if (!carvable(level, at, existing)) return;
          // Cells past the walls are hollowed out; wall cells get whatever WorldLairs seals them with.
          if (i >= cells.walls) {
            // Below the mouth, cave air is used; at or above it, plain air. Blocks that are
            // already air are not rewritten.
            if (!existing.isAir()) level.setBlock(at, (c[1] < 0 ? Blocks.CAVE_AIR : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
            return;
          }
          BlockState water = WorldLairs.seal(level, at, existing, p, seed, c, cells.zones[i], i >= cells.seal);
          // A null from seal leaves the block as it is.
          if (water != null) level.setBlock(at, water, Block.UPDATE_CLIENTS);
        });

      BlockState wall = TremorBlocks.LAIR_VEIN.get().defaultBlockState();
      // Socket cells picked by the grip get vein; from the third on, two in three get the sealing block instead.
      Set<Long> open = Grip.socket(p, seed);
      for (int i = 0; i < p.socket.size(); i++) {
        int[] dome = p.socket.get(i);
        long key = LairShape.key(dome[0], dome[1], dome[2]);
        BlockPos q = new BlockPos(x + dome[0], y + dome[1], z + dome[2]);
        if (open.contains(key) && chunkBox.isInside(q)) {
          set(level, chunkBox, owned, dome, i >= 2 && Math.floorMod(SeedMix.of(seed, key), 3) != 0 ? WorldLairs.sealing(level, q) : wall);
        }
      }
      set(level, chunkBox, owned, p.heartAt, TremorBlocks.LAIR_HEART.get().defaultBlockState());
      // A cache stands on solid ground, with rubble scattered around it and sometimes on top.
      for (int i = 0; i < p.caches.size(); i++) {
        int[] c = p.caches.get(i);
        // A cache needs open space in the plan at its cell and solid plan cell under it. The plan
        // is checked, not the world.
        if (!p.air(c[0], c[1], c[2]) || p.air(c[0], c[1] - 1, c[2])) continue;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
          // These x and z are offsets from the mouth and hide the Piece's fields; set() adds the
          // mouth back.
          int x = c[0] + dx, z = c[2] + dz;
          // Seeded from the spot's position alone, so rubble that crosses a chunk border comes out
          // the same whichever chunk places it.
          Random spot = new Random(SeedMix.of(seed ^ 0xca7eL, LairShape.key(x, c[1], z)));
          if ((dx != 0 || dz != 0) && spot.nextDouble() < 0.6 && p.air(x, c[1], z) && !p.air(x, c[1] - 1, z)) {
            set(level, chunkBox, owned, new int[]{x, c[1], z}, rubble(spot));
            if (spot.nextDouble() < 0.3 && p.air(x, c[1] + 1, z)) {
              set(level, chunkBox, owned, new int[]{x, c[1] + 1, z}, rubble(spot));
            }
          }
        }
        set(level, chunkBox, owned, c, TremorBlocks.RUBBLE_CACHE.get().defaultBlockState());
        // Each cache's pile on top is seeded by its index, so it is the same in every chunk.
        Random piled = new Random(SeedMix.of(seed, 51905 + i));
        if (piled.nextBoolean()) set(level, chunkBox, owned, new int[]{c[0], c[1] + 1, c[2]}, rubble(piled));
      }
    }

    private void set(WorldGenLevel level, BoundingBox chunkBox, List<BoundingBox> owned, int[] c, BlockState state) {
      BlockPos at = new BlockPos(x + c[0], y + c[1], z + c[2]);
      // This applies the same rules as the carve pass: inside this chunk, outside other
      // structures, and carvable.
      if (chunkBox.isInside(at) && !inside(owned, at) && carvable(level, at, level.getBlockState(at))) {
        level.setBlock(at, state, Block.UPDATE_CLIENTS);
      }
    }
  }

  private static boolean inside(List<BoundingBox> boxes, BlockPos at) {
    for (BoundingBox box : boxes) if (box.isInside(at)) return true;
    return false;
  }

  static boolean carvable(WorldGenLevel level, BlockPos at, BlockState existing) {
    // Unbreakable blocks stay.
    if (existing.getDestroySpeed(level, at) < 0) return false;
    // So do blocks with block entities, and this mod's own blocks other than oiled stone.
    if (existing.hasBlockEntity()) return false;
    // Oiled stone may be replaced; any other block in the tremor namespace may not.
    return existing.is(TremorBlocks.OILED_STONE.get())
        || !"tremor".equals(BuiltInRegistries.BLOCK.getKey(existing.getBlock()).getNamespace());
  }

  static BlockState rubble(Random random) {
    // A roll of 0 to 19 gives tuff 3 times in 20, cobbled deepslate 5 in 20, and gravel 12 in 20.
    int roll = random.nextInt(20);
    return (roll < 3 ? Blocks.TUFF : roll < 8 ? Blocks.COBBLED_DEEPSLATE : Blocks.GRAVEL).defaultBlockState();
  }

  private static final AtomicLong CHUNKS_CARVED = new AtomicLong();
  private static final AtomicLong NANOS = new AtomicLong();
  private static final AtomicLong WORST = new AtomicLong();
}
