/*
 * Builds a non-pausing client screen whose widgets are thrown away and rebuilt by each `init` run:
 * a centered strip of tab buttons, then labelled rows of item-icon buttons for the current tab,
 * then a report button and a done button. `rows` turns `ProbeTool`'s static state (target, mode,
 * kind, views, panel, quiet) into `Row` and `Entry` records, so each button's highlight and label
 * show that state as it was at build time. Buttons that change state call `rebuildWidgets`, which
 * reruns `init` so the screen shows the new state. `init` also fills the parallel `labels` and
 * `labelAt` lists that `render` reads to draw the row labels after the widgets.
 */
package tremor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

import tremor.item.TremorItems;

/**
 * The tool's screen: tabs of small item buttons laid out in labelled rows, each running a
 * tremor command or changing a setting, with report and done buttons below.
 *
 * <p>It does not pause the game, so the world keeps running behind it.
 */
final class ProbeScreen extends Screen {

    /**
     * Side of each square button; `ROW` is the vertical step between rows, 20 + 2 + 1 = 23 pixels.
     */
    private static final int ICON = 20;
    private static final int GAP = 2;
    private static final int ROW = ICON + GAP + 1;
    private static final int LABEL_GAP = 6;
    /**
     * Width of each wide button; the pair side by side needs 2 * 120 + 2 = 242 pixels.
     */
    private static final int WIDE = 120;

    /** The screen's tabs. */
    enum Tab {
        TREMOR, ROUTE, CREATURES, EVENTS, VIEW;

        Component label() {
            // The key comes from the lower-cased constant name, so CREATURES reads
            // "tremor.probe.tab.creatures"; `Locale.ROOT` keeps the lower-casing the same whatever
            // the system locale is.
            return Component.translatable("tremor.probe.tab." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Which tab opens next time: the last one used. */
    private static Tab tab = Tab.TREMOR;

    /** One button: what it shows, and what it does. */
    private record Entry(ItemStack icon, Component name, Component tip, boolean selected, Button.OnPress press) {}

    /** A plainly named row of buttons. */
    private record Row(Component label, List<Entry> entries) {}

    /**
     * Index i of `labels` pairs with index i of `labelAt`; both are cleared and refilled together
     * in `init`, and `render` walks them in step.
     */
    private final List<Component> labels = new ArrayList<>();
    private final List<int[]> labelAt = new ArrayList<>();   // right edge of the label, its y
    /**
     * Replaced by each `init` run; the starting value only matters if `render` runs before layout.
     */
    private int titleY = 6;

    ProbeScreen() {
        super(Component.translatable("tremor.probe.title"));
    }

    /** Opens the screen on the given tab. */
    static void open(Tab on) {
        // The static tab is set before the screen is built, so the new screen's first `init` lays
        // out this tab.
        tab = on;
        Minecraft.getInstance().setScreen(new ProbeScreen());
    }

    @Override
    protected void init() {
        // `rebuildWidgets` runs `init` again on the same instance, so without clearing, every
        // rebuild would add a second copy of each row label.
        labels.clear();
        labelAt.clear();
        List<Row> rows = rows(tab);

        int labelWidth = 0;
        // Starts at the tab count so the rows area is laid out at least as wide as a row of five
        // buttons. For example, a 40-pixel label and 6 buttons give 40 + 6 + 6 * 22 - 2 = 176, and
        // `blockWidth` then rises to 242 for the wide pair.
        int most = Tab.values().length;
        for (Row row : rows) {
            labelWidth = Math.max(labelWidth, font.width(row.label()));
            most = Math.max(most, row.entries().size());
        }
        int rowsWidth = labelWidth + LABEL_GAP + most * (ICON + GAP) - GAP;
        int blockWidth = Math.max(rowsWidth, WIDE * 2 + GAP);

        // Title, tabs, rows, a gap, then the two wide buttons.
        int blockHeight = 12 + 27 + rows.size() * ROW + 6 + 20;
        // Centers the whole block vertically, but never above y = 2. With 4 rows the height is 12
        // + 27 + 92 + 6 + 20 = 157, so a 240-pixel-tall screen gives a top of 41.
        int top = Math.max(2, (height - blockHeight) / 2);
        titleY = top;

        // Used only by the check at the end of `init`, which pins the title to the top when the
        // block is wider than the screen.
        int left = (width - blockWidth) / 2;
        // Centered on the rows' own width rather than the block's, so the labels and buttons stay
        // together as one group.
        int rowsLeft = (width - rowsWidth) / 2;
        int y = top + 12;

        // The tabs, centered.
        int tabsWidth = Tab.values().length * (ICON + GAP) - GAP;
        // Five tabs span 5 * 22 - 2 = 108 pixels, centered on their own.
        int x = (width - tabsWidth) / 2;
        for (Tab each : Tab.values()) {
            addRenderableWidget(new ProbeButton(x, y, ICON, ICON, new ItemStack(tabIcon(each)), each.label(),
                    Component.translatable("tremor.probe.tab." + each.name().toLowerCase(Locale.ROOT) + ".tip")
                            .withStyle(ChatFormatting.GRAY),
                    each == tab, false, button -> {
                // The tab is static, so after `rebuildWidgets` reruns `init` the new tab's rows
                // appear, and it also opens first next time.
                tab = each;
                rebuildWidgets();
            }));
            x += ICON + GAP;
        }
        // Advances 23 + 4 = 27 pixels, matching the 27 counted for the tab strip in `blockHeight`.
        y += ROW + 4;

        for (Row row : rows) {
            labels.add(row.label());
            // Stores the label's right edge so `render` can right-align it against the buttons.
            // The y centers the text on the 20-pixel icon; a 9-pixel line gives y + 6.
            labelAt.add(new int[] {rowsLeft + labelWidth, y + (ICON - font.lineHeight) / 2 + 1});
            // The buttons start after the widest label plus `LABEL_GAP`, so every row's buttons
            // line up in the same columns.
            x = rowsLeft + labelWidth + LABEL_GAP;
            for (Entry entry : row.entries()) {
                addRenderableWidget(new ProbeButton(x, y, ICON, ICON, entry.icon(), entry.name(), entry.tip(),
                        entry.selected(), false, entry.press()));
                x += ICON + GAP;
            }
            y += ROW;
        }

        // The report and done buttons, side by side below the rows.
        y += 6;
        // Centers the 242-pixel pair no matter how wide the rows are.
        int wideLeft = (width - (WIDE * 2 + GAP)) / 2;
        addRenderableWidget(new ProbeButton(wideLeft, y, WIDE, ICON, new ItemStack(Items.WRITABLE_BOOK),
                Component.translatable("tremor.probe.button.report"), tip("report"), false, true, button -> {
                    // The report runs before the screen closes.
                    ProbeTool.report();
                    onClose();
                }));
        addRenderableWidget(new ProbeButton(wideLeft + WIDE + GAP, y, WIDE, ICON, new ItemStack(Items.OAK_DOOR),
                Component.translatable("tremor.probe.button.done"), null, false, true, button -> onClose()));

        if (left < 0) titleY = 2;
    }

    /**
     * The switch has no default, so it covers every tab; the TREMOR icon comes from the mod's own
     * item through `get()`.
     */
    private static ItemLike tabIcon(Tab tab) {
        return switch (tab) {
            case TREMOR -> TremorItems.SHARD.get();
            case ROUTE -> Items.MAP;
            case CREATURES -> Items.POINTED_DRIPSTONE;
            case EVENTS -> Items.SCULK_CATALYST;
            case VIEW -> Items.SPYGLASS;
        };
    }

    /**
     * Called once per `init`, so every `selected` flag and dynamic label reads `ProbeTool` at that
     * moment; state changed elsewhere only shows after a rebuild.
     */
    private List<Row> rows(Tab tab) {
        return switch (tab) {
            // The target row's label puts the current target in its text: "nearest" when
            // `selected` is negative, otherwise "#" plus the number. The nearest button is
            // highlighted in exactly that case, and clicking it sets the selection to -1.
            case TREMOR -> List.of(
                    new Row(Component.translatable("tremor.probe.row.target",
                            ProbeTool.selected < 0 ? Component.translatable("tremor.probe.target.nearest")
                                    : Component.literal("#" + ProbeTool.selected)),
                            List.of(new Entry(new ItemStack(Items.COMPASS),
                            Component.translatable("tremor.probe.button.target.nearest"), tip("target.nearest"),
                            ProbeTool.selected < 0, button -> { ProbeTool.select(-1); rebuildWidgets(); }),
                            new Entry(new ItemStack(Items.ENDER_EYE),
                                    Component.translatable("tremor.probe.button.target.look"), tip("target.look"),
                                    false, button -> { ProbeTool.selectLookedAt(); rebuildWidgets(); }),
                            new Entry(new ItemStack(Items.SPECTRAL_ARROW),
                                    Component.translatable("tremor.probe.button.target.next"), tip("target.next"),
                                    false, button -> { ProbeTool.turnSelection(1); rebuildWidgets(); }),
                            new Entry(new ItemStack(Items.ARROW),
                                    Component.translatable("tremor.probe.button.target.previous"), tip("target.previous"),
                                    false, button -> { ProbeTool.turnSelection(-1); rebuildWidgets(); }),
                            command("info", Items.KNOWLEDGE_BOOK, "tremor info"),
                            command("despawn", Items.BONE, "tremor despawn"))),
                    row("look", command("dormant", Items.GRAY_BED, "tremor stage dormant"),
                            command("alert", Items.BELL, "tremor stage alert"),
                            command("hunting", Items.IRON_SWORD, "tremor stage hunting"),
                            command("hold", Items.PACKED_ICE, "tremor hold"),
                            command("ambush", Items.TRIPWIRE_HOOK, "tremor ambush"),
                            command("echo", Items.ECHO_SHARD, "tremor echo")),
                    row("speed", command("slow", Items.LEATHER_BOOTS, "tremor set speed 1.5"),
                            command("normal", Items.IRON_BOOTS, "tremor set reset"),
                            command("fast", Items.GOLDEN_BOOTS, "tremor set speed 6"),
                            command("ai", Items.REDSTONE_TORCH, "tremor ai toggle")),
                    row("difficulty", command("difficulty.calm", Items.LEATHER_HELMET, "tremor difficulty calm"),
                            command("difficulty.normal", Items.IRON_HELMET, "tremor difficulty normal"),
                            command("difficulty.hard", Items.DIAMOND_HELMET, "tremor difficulty hard"),
                            command("difficulty.nightmare", Items.NETHERITE_HELMET, "tremor difficulty nightmare")));
            // Click-mode buttons use `mode`, so the current one is highlighted; the route buttons
            // only send commands.
            case ROUTE -> List.of(
                    row("click", mode(ProbeTool.Mode.LURE, Items.LEAD),
                            mode(ProbeTool.Mode.ROUTE, Items.MAP),
                            mode(ProbeTool.Mode.LISTEN, Items.SPYGLASS)),
                    row("route", command("play", Items.MINECART, "tremor route go"),
                            command("loop", Items.CLOCK, "tremor route loop"),
                            command("stop", Items.BARRIER, "tremor route stop"),
                            command("undo", Items.BRUSH, "tremor route undo"),
                            command("clear", Items.TNT, "tremor route clear"),
                            command("show", Items.ENDER_EYE, "tremor route show")));
            // Spawn-kind buttons pick which kind is current; the clear row sends commands.
            case CREATURES -> List.of(
                    row("spawn", kind(ProbeTool.Kind.TREMOR, TremorItems.SHARD.get()),
                            kind(ProbeTool.Kind.CRAWLER, Items.POINTED_DRIPSTONE),
                            kind(ProbeTool.Kind.LISTENER, Items.SCULK_SENSOR)),
                    row("clear", command("despawn_all", Items.LAVA_BUCKET, "tremor despawn all"),
                            command("crawlers_clear", Items.DRIPSTONE_BLOCK, "tremor crawler clear"),
                            command("listeners_clear", Items.SCULK, "tremor listener clear")));
            // Every button here sends a fixed command; the marks buttons target the player with a
            // fixed count.
            case EVENTS -> List.of(
                    row("awakening", command("awaken", Items.SCULK_CATALYST, "tremor awaken"),
                            command("swallow", Items.SOUL_SAND, "tremor awaken swallow"),
                            command("awaken_stop", Items.MILK_BUCKET, "tremor awaken stop"),
                            command("crater", Items.TNT_MINECART, "tremor crater")),
                    row("police", command("huge", Items.HEAVY_CORE, "tremor mass 4"),
                            command("police", Items.IRON_BARS, "tremor police"),
                            command("sleuths", Items.GUNPOWDER, "tremor sleuths"),
                            command("carry", Items.LEAD, "tremor carry")),
                    row("hollow", command("hollow_enter", Items.ENDER_PEARL, "tremor hollow enter"),
                            command("hollow_node", Items.HEART_OF_THE_SEA, "tremor hollow tonode"),
                            command("hollow_tunnel", Items.RAIL, "tremor hollow totunnel"),
                            command("hollow_status", Items.FILLED_MAP, "tremor hollow status"),
                            command("hollow_leave", Items.OAK_DOOR, "tremor hollow leave")),
                    row("finale", command("victory", Items.TOTEM_OF_UNDYING, "tremor hollow outcome victory"),
                            command("edge", Items.FEATHER, "tremor hollow outcome edge"),
                            command("defeat", Items.SKELETON_SKULL, "tremor hollow outcome defeat")),
                    row("marks", command("marks_show", Items.NAME_TAG, "tremor marks"),
                            command("marks_0", Items.WHITE_DYE, "tremor marks @s set 0"),
                            command("marks_1", Items.LIGHT_GRAY_DYE, "tremor marks @s set 1"),
                            command("marks_3", Items.GRAY_DYE, "tremor marks @s set 3"),
                            command("marks_6", Items.BLACK_DYE, "tremor marks @s set 6")));
            // The "show" row mixes the panel cycler, the answers toggle and the settings opener;
            // the debug row toggles named views.
            case VIEW -> List.of(
                    row("show", panel(), answers(), settings()),
                    row("debug", view("path", Items.STRING),
                            view("normals", Items.ARROW),
                            view("graph", Items.COBWEB),
                            view("hearing", Items.GOAT_HORN)));
        };
    }

    /**
     * The row label key is built from the name, so "speed" reads "tremor.probe.row.speed".
     */
    private static Row row(String label, Entry... entries) {
        return new Row(Component.translatable("tremor.probe.row." + label), List.of(entries));
    }

    /**
     * Tooltip key from the name, in gray; shared by the static row builders and the `Entry`
     * factories.
     */
    private static Component tip(String name) {
        return Component.translatable("tremor.probe.tip." + name).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Highlighted when this is the current mode; clicking assigns it and rebuilds, which moves the
     * highlight.
     */
    private Entry mode(ProbeTool.Mode mode, ItemLike icon) {
        String name = mode.name().toLowerCase(Locale.ROOT);
        return new Entry(new ItemStack(icon), Component.translatable("tremor.probe.button." + name),
                tip(name), ProbeTool.mode == mode,
                button -> { ProbeTool.mode = mode; rebuildWidgets(); });
    }

    /**
     * The label comes from the kind itself; the tip key adds a "kind." prefix to the lower-cased
     * name.
     */
    private Entry kind(ProbeTool.Kind kind, ItemLike icon) {
        return new Entry(new ItemStack(icon), kind.label(),
                tip("kind." + kind.name().toLowerCase(Locale.ROOT)), ProbeTool.kind == kind,
                button -> { ProbeTool.kind = kind; rebuildWidgets(); });
    }

    /**
     * Highlighted while `ProbeTool.views` holds this name; the same string is passed to
     * `toggleView`, so the two must match.
     */
    private Entry view(String view, ItemLike icon) {
        return new Entry(new ItemStack(icon), Component.translatable("tremor.probe.button.view." + view),
                tip("view." + view), ProbeTool.views.contains(view),
                button -> { ProbeTool.toggleView(view); rebuildWidgets(); });
    }

    /** Opens the mod's {@link ConfigurationScreen}. */
    private Entry settings() {
        // Looks up the container with id "tremor"; if there is none, the click does nothing. This
        // screen is passed as the parent.
        return new Entry(new ItemStack(Items.COMPARATOR),
                Component.translatable("tremor.probe.button.settings"), tip("settings"), false, button ->
                ModList.get().getModContainerById("tremor")
                        .ifPresent(mod -> minecraft.setScreen(
                                new ConfigurationScreen(mod, this))));
    }

    private Entry panel() {
        // The label shows the current panel, and each click moves to `next()`.
        return new Entry(new ItemStack(Items.OAK_SIGN), ProbeTool.panel.label(), tip("panel"), false, button -> {
            ProbeTool.panel(ProbeTool.panel.next());
            rebuildWidgets();  // the button's label changes, so the widgets are rebuilt
        });
    }

    private Entry answers() {
        // Both the icon and the label key follow `quiet`: paper and "quiet" when set, a book and
        // "chat" when not; each click flips it.
        return new Entry(new ItemStack(ProbeTool.quiet ? Items.PAPER : Items.BOOK),
                Component.translatable("tremor.probe.button.answers." + (ProbeTool.quiet ? "quiet" : "chat")),
                tip("answers"), false, button -> {
            ProbeTool.quiet(!ProbeTool.quiet);
            rebuildWidgets();
        });
    }

    private static Entry command(String name, ItemLike icon, String command) {
        // Two-line tooltip: the gray translated tip, then the command itself in dark gray. For
        // example, `command("info", ..., "tremor info")` shows the tip for "tremor.probe.tip.info"
        // above "/tremor info".
        Component tip = Component.empty()
                .append(tip(name)).append("\n")
                .append(Component.literal("/" + command).withStyle(ChatFormatting.DARK_GRAY));
        // There is no rebuild after sending, because the command changes no state that the screen
        // shows.
        return new Entry(new ItemStack(icon), Component.translatable("tremor.probe.button." + name), tip, false,
                button -> ProbeTool.command(command));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Buttons and tooltips draw themselves; the heading and row labels are drawn on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Reads "title — tab label", using the static tab, so it follows tab switches.
        Component heading = Component.empty().append(title).append(" — ").append(tab.label());
        graphics.drawCenteredString(font, heading, width / 2, titleY, 0xFFFFFF);
        for (int i = 0; i < labels.size(); i++) {
            int[] at = labelAt.get(i);
            // Subtracting the text width from the stored right edge right-aligns each label
            // against its row's buttons.
            graphics.drawString(font, labels.get(i), at[0] - font.width(labels.get(i)), at[1], 0xB0B0B0);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;  // the game keeps running while the screen is open
    }
}
