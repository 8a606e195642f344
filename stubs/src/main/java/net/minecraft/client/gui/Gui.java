// Stand-in for Minecraft's Gui: the in-game HUD: RenderGuiEvent.Pre (cancelled: no layers), the layers in their registered order (the game's own drawn here: hotbar items, boss bars, F3 text, the action-bar message, the chat), RenderGuiEvent.Post.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final BossHealthOverlay bossOverlay;
    private final DebugScreenOverlay debugOverlay;
    private int tickCount;
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
        this.bossOverlay = new BossHealthOverlay(minecraft);
        this.debugOverlay = new DebugScreenOverlay(minecraft);
    }

    /** Puts the game's own drawing under the vanilla layer ids, among the layers the mods registered. */
    public void installLayers() {
        RegisterGuiLayersEvent.LAYERS.put(VanillaGuiLayers.CROSSHAIR, this::renderCrosshair);
        RegisterGuiLayersEvent.LAYERS.put(VanillaGuiLayers.HOTBAR, this::renderHotbar);
        RegisterGuiLayersEvent.LAYERS.put(VanillaGuiLayers.BOSS_OVERLAY, (g, d) -> bossOverlay.render(g, d));
        RegisterGuiLayersEvent.LAYERS.put(VanillaGuiLayers.DEBUG_OVERLAY, (g, d) -> {
            if (debugOverlay.showDebugScreen()) {
                debugOverlay.render(g, d);
            }
        });
        RegisterGuiLayersEvent.LAYERS.put(VanillaGuiLayers.OVERLAY_MESSAGE, this::renderOverlayMessage);
        RegisterGuiLayersEvent.LAYERS.put(VanillaGuiLayers.CHAT, (g, d) -> chat.render(g, tickCount));
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta)).isCanceled()) {
            return;
        }
        for (LayeredDraw.Layer layer : RegisterGuiLayersEvent.LAYERS.values().toArray(LayeredDraw.Layer[]::new)) {
            layer.render(graphics, delta);
            graphics.pose().translate(0F, 0F, 200F);
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
    }

    private void renderCrosshair(GuiGraphics graphics, DeltaTracker delta) {
        if (!minecraft.options.hideGui && minecraft.options.getCameraType().isFirstPerson()) {
            graphics.blitSprite(ResourceLocation.withDefaultNamespace("hud/crosshair"), (graphics.guiWidth() - 15) / 2,
                    (graphics.guiHeight() - 15) / 2, 15, 15);
        }
    }

    private void renderHotbar(GuiGraphics graphics, DeltaTracker delta) {
        if (minecraft.options.hideGui || minecraft.player == null || minecraft.player.isSpectator()) {
            return;
        }
        Inventory inv = minecraft.player.getInventory();
        int x = graphics.guiWidth() / 2 - 91;
        int y = graphics.guiHeight() - 22;
        graphics.blitSprite(ResourceLocation.withDefaultNamespace("hud/hotbar"), x, y, 182, 22);
        graphics.blitSprite(ResourceLocation.withDefaultNamespace("hud/hotbar_selection"), x - 1 + inv.selected * 20, y - 1, 24, 23);
        for (int i = 0; i < 9; i++) {
            ItemStack stack = inv.getItem(i);
            graphics.renderItem(stack, x + 3 + i * 20, y + 3);
        }
    }

    private void renderOverlayMessage(GuiGraphics graphics, DeltaTracker delta) {
        if (overlayMessageString != null && overlayMessageTime > 0 && !minecraft.options.hideGui) {
            // Always opaque white with no fade; Minecraft fades the message out over its last
            // ticks and can cycle its colour when animated.
            String text = overlayMessageString.getString();
            graphics.drawString(minecraft.font, text, (graphics.guiWidth() - minecraft.font.width(text)) / 2, graphics.guiHeight() - 68,
                    0xFFFFFF);
        }
    }

    public void tick(boolean paused) {
        // This timer counts down even while paused, unlike Minecraft, which stops the action-bar
        // timer along with the tick count.
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
        if (!paused) {
            tickCount++;
        }
    }

    public void setOverlayMessage(Component message, boolean animate) {
        this.overlayMessageString = message;
        this.overlayMessageTime = 60;
        // Besides storing the message, this stub echoes it to standard output; the animate flag is
        // ignored.
        System.out.println("[Actionbar] " + message.getString());
    }

    public ChatComponent getChat() {
        return chat;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public int getGuiTicks() {
        return tickCount;
    }
}
