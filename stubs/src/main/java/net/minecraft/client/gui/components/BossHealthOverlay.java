// Stand-in for Minecraft's BossHealthOverlay: the boss bars shown to this client, drawn top centre, each through NeoForge's CustomizeGuiOverlayEvent.BossEventProgress (cancelled: that bar is not drawn).
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

public class BossHealthOverlay {
    private final Minecraft minecraft;
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void update(ClientboundBossEventPacket packet) {
        if (packet.remove()) {
            events.remove(packet.id());
        } else {
            // Any packet that is not a removal replaces the bar here, while vanilla updates an
            // existing bar in place.
            events.put(packet.id(), new LerpingBossEvent(packet.id(), packet.event()));
        }
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        int y = 12;
        int width = graphics.guiWidth();
        for (LerpingBossEvent event : events.values()) {
            int x = width / 2 - 91;
            var e = NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(graphics, delta, event, x, y, 10 + 9));
            if (!e.isCanceled()) {
                // Only the background sprite is drawn here, while vanilla also draws the progress
                // fill over it.
                graphics.blitSprite(net.minecraft.resources.ResourceLocation.withDefaultNamespace("boss_bar/"
                        + event.getColor().name().toLowerCase(java.util.Locale.ROOT) + "_background"), x, y, 182, 5);
                String name = event.getName().getString();
                graphics.drawString(minecraft.font, name, width / 2 - minecraft.font.width(name) / 2, y - 9, 0xFFFFFF);
            }
            y += e.getIncrement();
            if (y >= graphics.guiHeight() / 3) {
                break;
            }
        }
    }

    public void reset() {
        events.clear();
    }
}
