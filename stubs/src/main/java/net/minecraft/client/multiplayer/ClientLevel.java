// Stand-in for Minecraft's ClientLevel: the client's view of its player's level, reading the server level's own blocks in process; its own copies of the entities the server sent, particles, sounds and client ticks.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ServerLevel source;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Minecraft minecraft = Minecraft.getInstance();

    public ClientLevel(ClientPacketListener connection, ServerLevel source) {
        super(source.dimension(), source.dimensionType(), y -> Blocks.AIR.defaultBlockState(), true);
        this.connection = connection;
        this.source = source;
    }

    /** The sky and fog of a dimension no mod gave effects to: fog darkening with the light, never foggy. */
    private static final DimensionSpecialEffects PLAIN = new DimensionSpecialEffects(192.0F, true,
            DimensionSpecialEffects.SkyType.NORMAL, false, false) {
        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            return fogColor.multiply(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }
    };

    /** The dimension's sky and fog effects: those registered for its dimension type's effects id, else plain ones. */
    public DimensionSpecialEffects effects() {
        return RegisterDimensionSpecialEffectsEvent.EFFECTS.getOrDefault(dimensionType.effectsLocation(), PLAIN);
    }

    /** Face shading, all faces lit alike from above and below where the dimension's light is constant. */
    @Override
    public float getShade(net.minecraft.core.Direction direction, boolean shade) {
        boolean constant = effects().constantAmbientLight();
        if (!shade) {
            return constant ? 0.9F : 1.0F;
        }
        return switch (direction) {
            case DOWN -> constant ? 0.9F : 0.5F;
            case UP -> constant ? 0.9F : 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    /** The server's level this client level shows. */
    public ServerLevel source() {
        return source;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    // ---- what the server's level holds ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    /** The client does not change the shared blocks; the server's level does. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return false;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return source.getBlockEntity(pos);
    }

    @Override
    public java.util.Collection<BlockEntity> blockEntities() {
        return source.blockEntities();
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return source.getBrightness(layer, pos);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return chunkSource.hasChunk(x, z);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return source.getHeight(type, x, z);
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public long getDayTime() {
        return source.getDayTime();
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getBiome(pos);
    }

    @Override
    public GameRules getGameRules() {
        return source.getGameRules();
    }

    @Override
    public BlockPos getSharedSpawnPos() {
        return source.getSharedSpawnPos();
    }

    @Override
    public Difficulty getDifficulty() {
        return source.getDifficulty();
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    // ---- entities ----

    /** The copies of the server's entities, and the client's own player. */
    @Override
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>(entities);
        LocalPlayer local = minecraft.player;
        if (local != null && local.clientLevel == this) {
            out.add(local);
        }
        return out;
    }

    /** Every entity to draw this frame. */
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) {
            if (e.getId() == id) {
                return e;
            }
        }
        return null;
    }

    /** A copy the server sent joins the level (one of the same id leaves first), unless EntityJoinLevelEvent is cancelled. */
    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        if (!NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) {
            entities.add(entity);
        }
    }

    /** The server no longer shows the entity: its copy is removed. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e != null && e != minecraft.player) {
            e.remove(reason);
        }
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && test.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && test.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        LocalPlayer local = minecraft.player;
        if (local != null && local.clientLevel == this) {
            out.add(local);
        }
        return out;
    }

    /** The client's entities are the server's copies; the client adds none of its own. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    // ---- sounds and particles ----

    /** A sound from the level to this client's ears: played unless it is the local player's own, heard on the server side. */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (except == minecraft.player) {
            playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean delayed) {
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z);
        minecraft.getSoundManager().play(instance);
    }

    /** A level event shown on the client: a block breaking throws its bits and plays its break sound. */
    @Override
    public void levelEvent(Player except, int type, BlockPos pos, int data) {
        if (except != null && except != minecraft.player) {
            return;
        }
        if (type == net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK) {
            BlockState state = net.minecraft.world.level.block.Block.stateById(data);
            if (!state.isAir()) {
                var sound = state.getSoundType(this, pos, null);
                playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound.getBreakSound(), SoundSource.BLOCKS,
                        (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F, false);
            }
            minecraft.particleEngine.destroy(pos, state);
        }
    }

    /** Game events are heard on the server's level; the client's goes nowhere with them. */
    @Override
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, net.minecraft.world.phys.Vec3 pos,
            net.minecraft.world.level.gameevent.GameEvent.Context context) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particlesAdded++;
        minecraft.particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    // ---- ticking ----

    /** One client tick of the level: the entity copies, then the block entities' client tickers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved() && !e.isPassenger()) {
                e.tick();
            }
        }
        for (BlockEntity be : List.copyOf(source.blockEntities())) {
            if (be.isRemoved() || !hasChunkAt(be.getBlockPos())) {
                continue;
            }
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
                if (ticker != null) {
                    ticker.tick(this, be.getBlockPos(), state, be);
                }
            }
        }
    }

    /** Random blocks within 16 and 32 blocks of the player run their animateTick. */
    public void animateTick(int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 667; i++) {
            animateTickAt(x, y, z, 16, pos);
            animateTickAt(x, y, z, 32, pos);
        }
    }

    private void animateTickAt(int x, int y, int z, int range, BlockPos.MutableBlockPos pos) {
        pos.set(x + random.nextInt(range) - random.nextInt(range), y + random.nextInt(range) - random.nextInt(range),
                z + random.nextInt(range) - random.nextInt(range));
        BlockState state = getBlockState(pos);
        if (!state.isAir()) {
            state.getBlock().animateTick(state, this, pos, random);
        }
    }

    @Override
    public String toString() {
        return "ClientLevel[" + dimension.location() + "]";
    }
}
