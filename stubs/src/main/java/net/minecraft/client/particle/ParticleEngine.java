// Stand-in for Minecraft's ParticleEngine: the client's particles by render type, ticked and recorded when rendered; providers per type, sprites from the particle atlas.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ParticleEngine {
    private static final int MAX_PER_TYPE = 16384;

    protected ClientLevel level;
    private final TextureManager textureManager;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new LinkedHashMap<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();
    private final Map<ResourceLocation, MutableSpriteSet> spriteSets = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    /** How many particles each render type drew in the last render, for whoever looks. */
    public final Map<ParticleRenderType, Integer> lastDrawn = new LinkedHashMap<>();

    public ParticleEngine(ClientLevel level, TextureManager textureManager) {
        this.level = level;
        this.textureManager = textureManager;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        clearParticles();
    }

    // ---- providers ----

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = spriteSets.computeIfAbsent(BuiltInRegistries.PARTICLE_TYPE.getKey(type), id -> new MutableSpriteSet());
        providers.put(type, registration.create(sprites));
    }

    /** The sprites of each particle type: the particle atlas's sprite named after the type. */
    public void reload() {
        TextureAtlas atlas = (TextureAtlas) textureManager.getTexture(TextureAtlas.LOCATION_PARTICLES);
        for (Map.Entry<ResourceLocation, MutableSpriteSet> e : spriteSets.entrySet()) {
            // Each type gets just the one atlas sprite named after it. Minecraft instead reads the
            // type's particle definition, which may list several sprites.
            e.getValue().rebuild(List.of(atlas.getSprite(e.getKey())));
        }
    }

    // ---- particles ----

    public void add(Particle particle) {
        particlesToAdd.add(particle);
    }

    /** Makes and adds the particle for an option, or answers null when its type has no provider or makes none. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle p = makeParticle(options, x, y, z, xd, yd, zd);
        if (p != null) {
            add(p);
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider != null) {
            return provider.createParticle(options, level, x, y, z, xd, yd, zd);
        }
        // Minecraft answers null for any type without a provider. This stub instead makes a plain
        // Speck for types in the minecraft namespace while a level is set.
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        if (id != null && id.getNamespace().equals("minecraft") && level != null) {
            return new Speck(level, x, y, z, xd, yd, zd, options);
        }
        return null;
    }

    /** The block-breaking bits thrown from a block as it is broken. */
    public void destroy(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return;
        }
        // This stub throws eight still bits at random spots in the block. Minecraft spreads a grid
        // of moving bits over the block's shape.
        for (int i = 0; i < 8; i++) {
            createParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), pos.getX() + random.nextDouble(),
                    pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(), 0, 0, 0);
        }
    }

    /** A bit chipped off the hit face while a block is being broken. */
    public void crack(BlockPos pos, Direction side) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return;
        }
        // This stub places one still bit just off the face centre. Minecraft places a moving,
        // scaled-down bit at a random spot on the face.
        createParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), pos.getX() + 0.5 + side.getStepX() * 0.6,
                pos.getY() + 0.5 + side.getStepY() * 0.6, pos.getZ() + 0.5 + side.getStepZ() * 0.6, 0, 0, 0);
    }

    /** NeoForge: the block's client extension may make its own hit particles; otherwise the face cracks. */
    public void addBlockHitEffects(BlockPos pos, BlockHitResult target) {
        BlockState state = level.getBlockState(pos);
        if (!net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent.BLOCKS.getOrDefault(state.getBlock(),
                net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions.DEFAULT).addHitEffects(state, level, target, this)) {
            crack(pos, target.getDirection());
        }
    }

    public void tick() {
        for (Queue<Particle> queue : particles.values()) {
            queue.removeIf(p -> {
                p.tick();
                return !p.isAlive();
            });
        }
        Particle p;
        while ((p = particlesToAdd.poll()) != null) {
            Queue<Particle> queue = particles.computeIfAbsent(p.getRenderType(), t -> new ArrayDeque<>());
            if (queue.size() >= MAX_PER_TYPE) {
                queue.poll();
            }
            queue.add(p);
        }
    }

    /** Draws the particles of each accepted render type into a quad buffer; the buffer records the vertices. */
    public void render(LightTexture lightTexture, Camera camera, float partialTick, Frustum frustum,
            Predicate<ParticleRenderType> renderTypePredicate) {
        lastDrawn.clear();
        for (Map.Entry<ParticleRenderType, Queue<Particle>> e : particles.entrySet()) {
            ParticleRenderType type = e.getKey();
            if (type == ParticleRenderType.NO_RENDER || e.getValue().isEmpty() || !renderTypePredicate.test(type)) {
                continue;
            }
            BufferBuilder buffer = type.begin(Tesselator.getInstance(), textureManager);
            if (buffer == null) {
                continue;
            }
            int drawn = 0;
            for (Particle p : e.getValue()) {
                if (frustum != null && p.shouldCull() && !frustum.isVisible(p.getRenderBoundingBox(partialTick))) {
                    continue;
                }
                p.render(buffer, camera, partialTick);
                drawn++;
            }
            lastDrawn.put(type, drawn);
            // The mesh is built and closed without being drawn, where Minecraft draws it. Only
            // lastDrawn shows what would have been drawn.
            MeshData mesh = buffer.build();
            if (mesh != null) {
                mesh.close();
            }
        }
    }

    public void clearParticles() {
        particles.clear();
        particlesToAdd.clear();
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** A particle type's sprites, filled once the atlas is there. */
    static class MutableSpriteSet implements SpriteSet {
        private List<TextureAtlasSprite> sprites = List.of();

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            // An empty set gives null here, and a lifetime of zero counts as one. Minecraft's
            // sprite set fails on either.
            return sprites.isEmpty() ? null : sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.isEmpty() ? null : sprites.get(random.nextInt(sprites.size()));
        }

        void rebuild(List<TextureAtlasSprite> sprites) {
            this.sprites = List.copyOf(sprites);
        }
    }

    /** The game's own particle kinds, all drawn as one plain speck of the type's sprite. */
    private final class Speck extends TextureSheetParticle {
        Speck(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, ParticleOptions options) {
            super(level, x, y, z, xd, yd, zd);
            ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
            setSprite(((TextureAtlas) textureManager.getTexture(TextureAtlas.LOCATION_PARTICLES)).getSprite(id));
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.gravity = options instanceof BlockParticleOption ? 1F : 0F;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
        }
    }
}
