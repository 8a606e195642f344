package tremor.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds the "&lt;description id&gt;.desc" translation, wrapped and grey, below the name in the
 * tooltips of this mod's items. Items without such a translation get nothing.
 */
public final class ItemDescriptions {
    /** Wrap width in pixels. */
    private static final int WIDTH = 180;

    private ItemDescriptions() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ItemDescriptions::onTooltip);
    }

    private static void onTooltip(ItemTooltipEvent event) {
        // Every item of this mod, without a per-item list
        if (!"tremor".equals(BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()).getNamespace())) return;

        String key = event.getItemStack().getDescriptionId() + ".desc";
        if (!I18n.exists(key)) return;

        // Right after the name line, before anything else
        int at = Math.min(1, event.getToolTip().size());
        // Each wrapped piece is flattened to plain text and turned grey. Incrementing at keeps the
        // pieces in order.
        for (FormattedText line : Minecraft.getInstance().font.getSplitter().splitLines(I18n.get(key), WIDTH, Style.EMPTY)) {
            event.getToolTip().add(at++, Component.literal(line.getString()).withStyle(ChatFormatting.GRAY));
        }
    }
}
