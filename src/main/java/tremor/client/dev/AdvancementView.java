package tremor.client.dev;

import java.lang.reflect.Field;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.resources.ResourceLocation;

/**
 * Probe helpers for the advancements screen: opens it on the mod's tab and places the {@code MouseHandler} position
 * where a real cursor over a given node would be, so the hover highlight and the tooltip show for real.
 */
public final class AdvancementView {
    private AdvancementView() {
    }

    /**
     * Each call sets both the saved option and the live selection, then starts a reload so
     * translated text is rebuilt. It returns before the reload completes.
     */
    public static String lang(String tag) {
        Minecraft mc = Minecraft.getInstance();
        mc.options.languageCode = tag;
        mc.getLanguageManager().setSelected(tag);
        mc.reloadResourcePacks();
        return "probe: language " + tag + ", resources reloading";
    }

    public static String show(String node) {
        Minecraft mc = Minecraft.getInstance();

        // The mod's tab only exists once the server has sent its root advancement to this player.
        ClientAdvancements all = mc.player.connection.getAdvancements();
        // The tab is keyed by the tremor:root advancement, so a missing root means the tab cannot
        // be shown.
        AdvancementHolder root = all.get(ResourceLocation.fromNamespaceAndPath("tremor", "root"));
        if (root == null) {
            return "probe: the mod's advancement tab is not open to this player yet";
        }
        // An advancements screen that is already open is reused, so its state carries over.
        if (!(mc.screen instanceof AdvancementsScreen)) {
            mc.setScreen(new AdvancementsScreen(all));
        }
        AdvancementsScreen screen = (AdvancementsScreen) mc.screen;
        all.setSelectedTab(root, true);

        // Only a name of the form "advancements-<path>" picks a node. Any other name leaves gx and
        // gy at 1, 1, near the corner and clear of every widget.
        String id = node.startsWith("advancements-") ? node.substring("advancements-".length()) : null;
        AdvancementNode target = id == null
                ? null : all.getTree().get(ResourceLocation.fromNamespaceAndPath("tremor", id));
        AdvancementWidget widget = target == null ? null : screen.getAdvancementWidget(target);

        double gx = 1;
        double gy = 1;
        if (widget != null) {
            // The tab centres its page on the bounds of its widgets inside the 252x140 window, whose page area starts
            // at 9, 18. Those bounds are private to the screen, so the same values are collected from the widgets.
            int[] span = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
            bounds(screen, all.getTree().get(root), span);
            // Integer division truncates. Example: widgets spanning x 0..28 and y 0..27 give
            // centreX 117 - 14 = 103 and centreY 56 - 13 = 43.
            int centreX = 117 - (span[0] + span[1]) / 2;
            int centreY = 56 - (span[2] + span[3]) / 2;
            // Example: a 427-wide GUI gives (427 - 252) / 2 + 9 = 96.
            int tabX = (screen.width - 252) / 2 + 9;
            int tabY = (screen.height - 140) / 2 + 18;
            // Point at the middle of the widget's icon rather than at its corner.
            gx = tabX + centreX + widget.getX() + 13;
            gy = tabY + centreY + widget.getY() + 13;
        }
        // GUI coordinates are scaled to window pixels. The 0.5 lands on the middle of the GUI
        // pixel, so scaling back floors to gx again. Example: scale 2 and gx 100 give pixel 201,
        // which maps back to 100.5 and then 100.
        try {
            set("xpos", (gx + 0.5) * mc.getWindow().getScreenWidth() / mc.getWindow().getGuiScaledWidth());
            set("ypos", (gy + 0.5) * mc.getWindow().getScreenHeight() / mc.getWindow().getGuiScaledHeight());
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field is reported in the returned text and is not thrown.
            return "probe: the mouse could not be moved: " + e;
        }
        return "probe: advancements"
                + (id == null ? "" : (widget == null ? ", " + id + " not shown" : ", over " + id));
    }

    /** The screen's own minX/maxX/minY/maxY bookkeeping, min/max/min/max over every node shown on the current tab. */
    private static void bounds(AdvancementsScreen screen, AdvancementNode node, int[] b) {
        // Nodes with no widget on this tab add nothing to the bounds, but their children are still
        // walked.
        AdvancementWidget widget = screen.getAdvancementWidget(node);
        if (widget != null) {
            b[0] = Math.min(b[0], widget.getX());
            // 28 and 27 are the widget extents the screen itself uses for its bounds.
            b[1] = Math.max(b[1], widget.getX() + 28);
            b[2] = Math.min(b[2], widget.getY());
            b[3] = Math.max(b[3], widget.getY() + 27);
        }
        for (AdvancementNode child : node.children()) {
            bounds(screen, child, b);
        }
    }

    private static void set(String field, double value) throws ReflectiveOperationException {
        // The field is looked up by name, so a name that does not exist raises
        // NoSuchFieldException, which show() reports.
        Field f = MouseHandler.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setDouble(Minecraft.getInstance().mouseHandler, value);
    }
}
