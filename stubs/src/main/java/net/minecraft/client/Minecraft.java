// Stand-in for Minecraft's Minecraft: the client: options, GUI, camera, particles, sounds, level and player; its tick and its frame, which post the client events and record instead of drawing.
package net.minecraft.client;

import java.util.concurrent.CompletableFuture;

import org.joml.Matrix4f;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    private final Window window = new Window(854, 480);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager(textureManager);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager));
    private final ItemRenderer itemRenderer = new ItemRenderer(blockRenderer, modelManager);
    private final BlockColors blockColors = BlockColors.createDefault();
    private final RenderBuffers renderBuffers = new RenderBuffers(1);
    private final RenderTarget mainRenderTarget = new MainTarget(854, 480);
    private final SoundManager soundManager;
    private final net.minecraft.client.sounds.MusicManager musicManager;
    private final LanguageManager languageManager;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean pause;
    private int rightClickDelay;
    private int missTime;
    private int frames;
    private int fps = 20;
    private long fpsCountStart = System.currentTimeMillis();
    private float fovModifier = 1.0F;
    private float cameraRoll;
    private final java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> entityRenderers = new java.util.HashMap<>();
    private final java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers =
            new java.util.HashMap<>();

    public Minecraft() {
        instance = this;
        this.options = new Options();
        this.languageManager = new LanguageManager(options.languageCode);
        this.font = new Font();
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.soundManager = new SoundManager(options);
        this.musicManager = new net.minecraft.client.sounds.MusicManager(this);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.particleEngine = new ParticleEngine(null, textureManager);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ---- what the client holds ----

    public Window getWindow() {
        return window;
    }

    public DeltaTracker.Timer getTimer() {
        return timer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The music for where the player is (under water, creative, the game's own), as SelectMusicEvent leaves it. */
    public net.minecraft.sounds.Music getSituationalMusic() {
        net.minecraft.sounds.Music music = player == null ? net.minecraft.sounds.Musics.MENU
                : player.isUnderWater() ? net.minecraft.sounds.Musics.UNDER_WATER
                : player.getAbilities().instabuild && player.getAbilities().mayfly ? net.minecraft.sounds.Musics.CREATIVE
                : net.minecraft.sounds.Musics.GAME;
        // The returned music is handed straight from SelectMusicEvent, and only menu, under-water,
        // creative and game music are chosen here, whereas the real client also picks by credits,
        // dimension, boss fight and biome.
        return NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.SelectMusicEvent(music, musicManager.getCurrentMusic()))
                .getMusic();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return gui.getDebugOverlay();
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : connection;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public boolean isPaused() {
        return pause;
    }

    public int getFps() {
        return fps;
    }

    /** Starts playing: the integrated server, the connection to its player, the game mode, the level and the player. */
    public void setLevel(IntegratedServer server, ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        // The server, connection and player are passed in directly here, where the real setLevel
        // takes only the level and a reason, with the player created from the connection's
        // packets.
        this.singleplayerServer = server;
        this.connection = connection;
        if (gameMode == null) {
            this.gameMode = new MultiPlayerGameMode(this, connection);
        }
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
        connection.setLevel(level);
        particleEngine.setLevel(level);
    }

    private volatile boolean running = true;

    public boolean isRunning() {
        return running;
    }

    /** Asks the game to close: the launcher's loop ends after this tick. */
    public void stop() {
        running = false;
    }

    /** Leaves the world. */
    public void clearClientLevel() {
        soundManager.stop();
        particleEngine.setLevel(null);
        gui.getBossOverlay().reset();
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
        hitResult = null;
        crosshairPickEntity = null;
    }

    /** Opens a screen (null closes the open one): the old one is told, the new one laid out for the GUI size. */
    public void setScreen(Screen next) {
        // A null screen simply closes the open one and grabs the mouse here, whereas the real
        // client swaps in the title screen when there is no level and the death screen when the
        // player is dying, and posts ScreenEvent.Opening first.
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            // This console line is extra to the stub; the real client prints nothing when a screen
            // opens.
            System.out.println("[Client] Screen: " + next.getTitle().getString() + " (" + next.getClass().getSimpleName() + ")");
        } else {
            mouseHandler.grabMouse();
        }
    }

    /** Reloads the resources: the sound engine and the baked models (the stand-in has nothing else to reload). */
    public CompletableFuture<Void> reloadResourcePacks() {
        soundManager.reload();
        particleEngine.reload();
        ModLoader.postModEvent(new net.neoforged.neoforge.client.event.ModelEvent.BakingCompleted());
        // The future is already complete when returned, since everything above runs at once on
        // this thread, unlike the real client's reload, which runs asynchronously and completes
        // later.
        return CompletableFuture.completedFuture(null);
    }

    // ---- the tick ----

    /** One client tick: keys, the player (between PlayerTickEvent.Pre and Post), the level, particles, sounds. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        // This pause rule lacks one condition the real client has: there, a singleplayer world
        // that has been opened to LAN never pauses.
        pause = singleplayerServer != null && screen != null && screen.isPauseScreen();
        if (singleplayerServer != null) {
            singleplayerServer.setPaused(pause);
        }
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        gui.tick(pause);
        pick(1.0F);
        if (level != null && gameMode != null && !pause) {
            gameMode.tick();
        }
        if (screen != null) {
            screen.tick();
        } else if (player != null) {
            handleKeybinds();
        }
        if (missTime > 0) {
            missTime--;
        }
        if (level != null && player != null && !pause) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            fovModifier = NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(player, player.getFieldOfViewModifier()))
                    .getNewFovModifier();
            level.effects().tickRain(level, player.tickCount, gameRenderer.getMainCamera());
            level.tick();
            level.animateTick(player.getBlockX(), player.getBlockY(), player.getBlockZ());
            particleEngine.tick();
        }
        if (!pause) {
            musicManager.tick();
        }
        soundManager.tick(pause);
        soundManager.updateSource(gameRenderer.getMainCamera());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** What the keys asked for this tick: perspective, hotbar, swap, drop, attack and use (pressed or held). */
    private void handleKeybinds() {
        // Only these keys are acted on; the real client's keybind handling also covers others,
        // such as the inventory, chat, sneak and advancements keys.
        while (options.keyTogglePerspective.consumeClick()) {
            options.setCameraType(options.getCameraType().cycle());
        }
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) {
                player.getInventory().selected = i;
            }
        }
        while (options.keySwapOffhand.consumeClick()) {
            if (!player.isSpectator()) {
                connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                        net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND,
                        net.minecraft.core.BlockPos.ZERO, net.minecraft.core.Direction.DOWN));
            }
        }
        while (options.keyDrop.consumeClick()) {
            if (!player.isSpectator()) {
                connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                        net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.DROP_ITEM,
                        net.minecraft.core.BlockPos.ZERO, net.minecraft.core.Direction.DOWN));
                player.swing(InteractionHand.MAIN_HAND);
            }
        }
        boolean attacked = false;
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) {
                gameMode.releaseUsingItem(player);
            }
            while (options.keyAttack.consumeClick()) {
                // no attacking while using an item
            }
            while (options.keyUse.consumeClick()) {
                // nor using another
            }
        } else {
            while (options.keyAttack.consumeClick()) {
                attacked |= startAttack();
            }
            while (options.keyUse.consumeClick()) {
                startUseItem();
            }
        }
        if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) {
            startUseItem();
        }
        continueAttack(screen == null && !attacked && options.keyAttack.isDown());
    }

    private boolean startAttack() {
        if (missTime > 0 || hitResult == null) {
            return false;
        }
        var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) {
            if (event.shouldSwingHand()) {
                player.swing(InteractionHand.MAIN_HAND);
            }
            return false;
        }
        boolean broke = false;
        switch (hitResult.getType()) {
            case ENTITY -> gameMode.attack(player, ((EntityHitResult) hitResult).getEntity());
            case BLOCK -> {
                BlockHitResult hit = (BlockHitResult) hitResult;
                if (!level.getBlockState(hit.getBlockPos()).isAir()) {
                    gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
                    broke = level.getBlockState(hit.getBlockPos()).isAir();
                } else {
                    missTime = 10;
                    player.resetAttackStrengthTicker();
                }
            }
            case MISS -> {
                missTime = 10;
                player.resetAttackStrengthTicker();
            }
        }
        if (event.shouldSwingHand()) {
            player.swing(InteractionHand.MAIN_HAND);
        }
        return broke;
    }

    private void continueAttack(boolean leftClick) {
        if (!leftClick) {
            missTime = 0;
        }
        if (missTime <= 0 && !player.isUsingItem()) {
            if (leftClick && hitResult instanceof BlockHitResult hit && hitResult.getType() == HitResult.Type.BLOCK) {
                if (!level.getBlockState(hit.getBlockPos()).isAir()) {
                    var event = NeoForge.EVENT_BUS.post(
                            new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
                    if (event.isCanceled()) {
                        if (event.shouldSwingHand()) {
                            player.swing(InteractionHand.MAIN_HAND);
                        }
                        return;
                    }
                    if (gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection())) {
                        particleEngine.addBlockHitEffects(hit.getBlockPos(), hit);
                        if (event.shouldSwingHand()) {
                            player.swing(InteractionHand.MAIN_HAND);
                        }
                    }
                }
            } else {
                gameMode.stopDestroyBlock();
            }
        }
    }

    private void startUseItem() {
        if (gameMode.isDestroying()) {
            return;
        }
        // The real client also skips every hand when the player's hands are busy, for example
        // while riding; that check is not made here.
        rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) {
                    player.swing(hand);
                }
                return;
            }
            if (hitResult != null) {
                switch (hitResult.getType()) {
                    case ENTITY -> {
                        InteractionResult r = gameMode.interact(player, ((EntityHitResult) hitResult).getEntity(), hand);
                        if (r.consumesAction()) {
                            if (event.shouldSwingHand()) {
                                player.swing(hand);
                            }
                            return;
                        }
                    }
                    case BLOCK -> {
                        InteractionResult r = gameMode.useItemOn(player, hand, (BlockHitResult) hitResult);
                        if (r.consumesAction()) {
                            if (event.shouldSwingHand()) {
                                player.swing(hand);
                            }
                            return;
                        }
                        if (r == InteractionResult.FAIL) {
                            return;
                        }
                    }
                    default -> {
                    }
                }
            }
            if (!player.getItemInHand(hand).isEmpty()) {
                InteractionResult r = gameMode.useItem(player, hand);
                if (r.consumesAction()) {
                    if (event.shouldSwingHand()) {
                        player.swing(hand);
                    }
                    return;
                }
            }
        }
    }

    /** What the crosshair is on: the nearest block within reach, or a nearer pickable entity. */
    public void pick(float partialTick) {
        Entity viewer = cameraEntity;
        if (viewer == null || level == null || player == null) {
            hitResult = null;
            crosshairPickEntity = null;
            return;
        }
        double blockReach = player.blockInteractionRange();
        double entityReach = player.entityInteractionRange();
        Vec3 eye = viewer.getEyePosition(partialTick);
        Vec3 look = viewer.getViewVector(partialTick);
        double reach = Math.max(blockReach, entityReach);
        Vec3 end = eye.add(look.scale(reach));
        HitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        double blockDistance = block.getType() == HitResult.Type.MISS ? reach * reach : block.getLocation().distanceToSqr(eye);
        Entity hitEntity = null;
        Vec3 hitAt = null;
        double best = Math.min(blockDistance, entityReach * entityReach);
        AABB sweep = viewer.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        for (Entity e : level.getEntities(viewer, sweep, e -> !e.isSpectator() && e.isPickable())) {
            // Every entity's box grows by a fixed 0.3 here, whereas the real pick grows it by the
            // entity's own pick radius, which is zero for most entities.
            AABB box = e.getBoundingBox().inflate(0.3);
            if (box.contains(eye)) {
                hitEntity = e;
                hitAt = eye;
                best = 0;
                break;
            }
            var at = box.clip(eye, end);
            if (at.isPresent() && at.get().distanceToSqr(eye) < best) {
                best = at.get().distanceToSqr(eye);
                hitEntity = e;
                hitAt = at.get();
            }
        }
        crosshairPickEntity = hitEntity;
        if (hitEntity != null) {
            hitResult = new EntityHitResult(hitEntity, hitAt);
        } else if (block.getType() != HitResult.Type.MISS && blockDistance <= blockReach * blockReach) {
            hitResult = block;
        } else {
            hitResult = BlockHitResult.miss(end, net.minecraft.core.Direction.getNearest(look.x, look.y, look.z),
                    net.minecraft.core.BlockPos.containing(end));
        }
    }

    // ---- the frame ----

    /**
     * One frame: RenderFrameEvent.Pre, the camera (CalculateDetachedCameraDistanceEvent, ComputeCameraAngles), the fog
     * (ComputeFogColor, RenderFog), the level's stages (AFTER_BLOCK_ENTITIES, particles, AFTER_WEATHER, AFTER_LEVEL), the
     * block highlight, the GUI and the open screen, RenderFrameEvent.Post. Nothing is drawn: draw calls record.
     */
    public void renderFrame(float partialTick) {
        GuiGraphics.beginFrame();
        RenderSystem.DRAWN.clear();
        timer.advance(1.0F, partialTick, pause);
        float partial = timer.getGameTimeDeltaPartialTick(true);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        if (level != null && cameraEntity != null) {
            renderLevel(partial);
        }
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (level != null && player != null) {
            gui.render(graphics, timer);
        }
        if (screen != null) {
            int mx = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int my = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mx, my, partial)).isCanceled()) {
                screen.render(graphics, mx, my, partial);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mx, my, partial));
            }
        }
        graphics.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
        frames++;
        long now = System.currentTimeMillis();
        if (now - fpsCountStart >= 1000) {
            fps = frames;
            frames = 0;
            fpsCountStart = now;
        }
    }

    private void renderLevel(float partial) {
        pick(partial);
        var camera = gameRenderer.getMainCamera();
        boolean detached = !options.getCameraType().isFirstPerson();
        camera.setup(level, cameraEntity, detached, options.getCameraType().isMirrored(), partial);
        var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, partial, camera.getYRot(), camera.getXRot(), 0F));
        camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        cameraRoll = angles.getRoll();

        float far = gameRenderer.getDepthFar();
        double fov = options.fov().get() * fovModifier;
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) window.getWidth() / window.getHeight(), 0.05F, far);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4f modelView = new Matrix4f().rotationZ((float) Math.toRadians(cameraRoll))
                .rotateX((float) Math.toRadians(camera.getXRot()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180.0F));
        Frustum frustum = new Frustum(modelView, projection);
        Vec3 cam = camera.getPosition();
        frustum.prepare(cam.x, cam.y, cam.z);
        DimensionSpecialEffects effects = level.effects();
        int ticks = player == null ? 0 : player.tickCount;
        float distance = gameRenderer.getRenderDistance();
        boolean thick = effects.isFoggyAt((int) cam.x, (int) cam.z) || camera.getFluidInCamera() != FogType.NONE;

        setupFogColor(camera, partial, effects);
        setupFog(camera, FogRenderer.FogMode.FOG_SKY, distance, thick, partial);
        effects.renderSky(level, ticks, partial, modelView, camera, projection, thick,
                () -> setupFog(camera, FogRenderer.FogMode.FOG_SKY, distance, thick, partial));
        setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, Math.max(distance, 32.0F), thick, partial);

        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        PoseStack pose = new PoseStack();
        pose.mulPose(modelView);
        renderEntities(pose, buffers, camera, frustum, partial);
        renderBlockEntities(pose, buffers, cam, partial);
        buffers.endBatch();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, modelView, projection, timer,
                camera, frustum));
        particleEngine.render(gameRenderer.lightTexture(), camera, partial, frustum, type -> true);
        effects.renderClouds(level, ticks, partial, pose, cam.x, cam.y, cam.z, modelView, projection);
        effects.renderSnowAndRain(level, ticks, partial, gameRenderer.lightTexture(), cam.x, cam.y, cam.z);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, modelView, projection, timer,
                camera, frustum));
        if (hitResult instanceof BlockHitResult hit && hitResult.getType() == HitResult.Type.BLOCK && !options.hideGui) {
            NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(camera, hit, timer));
        }
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, modelView, projection, timer,
                camera, frustum));
        buffers.endBatch();
    }

    /** The entities in view, each by its renderer (the camera's own entity only when the camera is detached). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities(PoseStack pose, MultiBufferSource buffers, Camera camera, Frustum frustum, float partial) {
        Vec3 cam = camera.getPosition();
        double range = gameRenderer.getRenderDistance();
        for (Entity e : level.entitiesForRendering()) {
            EntityRenderer renderer = entityRenderers.get(e.getType());
            if (renderer == null || e == camera.getEntity() && !camera.isDetached() || e.distanceToSqr(cam) > range * range
                    || !renderer.shouldRender(e, frustum, cam.x, cam.y, cam.z)) {
                continue;
            }
            Vec3 at = e.getPosition(partial);
            pose.pushPose();
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            renderer.render(e, e.getViewYRot(partial), partial, pose, buffers, renderer.getPackedLightCoords(e, partial));
            pose.popPose();
        }
    }

    /** The block entities that have a renderer, each where it stands. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderBlockEntities(PoseStack pose, MultiBufferSource buffers, Vec3 cam, float partial) {
        for (BlockEntity be : java.util.List.copyOf(level.blockEntities())) {
            BlockEntityRenderer renderer = blockEntityRenderers.get(be.getType());
            if (renderer == null || be.isRemoved() || !renderer.shouldRender(be, cam)) {
                continue;
            }
            net.minecraft.core.BlockPos at = be.getBlockPos();
            pose.pushPose();
            pose.translate(at.getX() - cam.x, at.getY() - cam.y, at.getZ() - cam.z);
            renderer.render(be, partial, pose, buffers, LightTexture.pack(level.getBrightness(LightLayer.BLOCK, at),
                    level.getBrightness(LightLayer.SKY, at)), OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    /** Makes the renderers the mods registered for their entity and block entity types. */
    public void createRenderers() {
        var entityContext = new EntityRendererProvider.Context(blockRenderer, itemRenderer);
        entityRenderers.clear();
        EntityRenderersEvent.RegisterRenderers.ENTITY_RENDERERS.forEach((type, provider) -> entityRenderers.put(type,
                provider.create(entityContext)));
        var blockEntityContext = new BlockEntityRendererProvider.Context(blockRenderer, itemRenderer);
        blockEntityRenderers.clear();
        EntityRenderersEvent.RegisterRenderers.BLOCK_ENTITY_RENDERERS.forEach((type, provider) -> blockEntityRenderers.put(type,
                provider.create(blockEntityContext)));
    }

    /** The fog colour: the sky's (or the fluid's) as the dimension's effects darken it, then ComputeFogColor. */
    private void setupFogColor(Camera camera, float partial, DimensionSpecialEffects effects) {
        FogType in = camera.getFluidInCamera();
        Vec3 base;
        if (in == FogType.WATER) {
            // Water fog is a fixed colour here, where the real client takes the biome's water fog
            // colour and fades it with the time spent under water.
            base = new Vec3(0.02, 0.05, 0.25);
        } else if (in == FogType.LAVA) {
            base = new Vec3(0.6, 0.1, 0.0);
        } else {
            // The sky fog starts from one fixed colour, and the sun's effect comes down to a flat
            // 1.0 by day or 0.1 by night. The real client instead blends the biome's sky and fog
            // colours and scales them smoothly with the time of day and with rain and thunder.
            float brightness = level.isDay() ? 1.0F : 0.1F;
            base = effects.getBrightnessDependentFogColor(new Vec3(0.75, 0.85, 1.0), brightness);
        }
        var colour = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partial, (float) base.x, (float) base.y,
                (float) base.z));
        RenderSystem.setShaderFogColor(colour.getRed(), colour.getGreen(), colour.getBlue());
    }

    /** The fog planes for a mode, then RenderFog: when a listener cancels it, its values are kept. */
    private void setupFog(Camera camera, FogRenderer.FogMode mode, float distance, boolean thick, float partial) {
        FogRenderer.setupFog(camera, mode, distance, thick, partial);
        var fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(mode, camera, partial, RenderSystem.getShaderFogStart(),
                RenderSystem.getShaderFogEnd(), RenderSystem.getShaderFogShape()));
        if (fog.isCanceled()) {
            RenderSystem.setShaderFogStart(fog.getNearPlaneDistance());
            RenderSystem.setShaderFogEnd(fog.getFarPlaneDistance());
            RenderSystem.setShaderFogShape(fog.getFogShape());
        }
    }
}
