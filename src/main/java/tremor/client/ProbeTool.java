package tremor.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.joml.Vector3f;

import tremor.TremorSwitch;
import tremor.client.depth.SkipButton;
import tremor.client.dev.AdvancementView;
import tremor.client.lair.LairBlots;
import tremor.client.lair.LairVeins;
import tremor.client.lair.VineStir;
import tremor.client.lair.WorldLairClient;
import tremor.client.render.DeformationRenderer;
import tremor.client.wasteland.BellyStainPaint;
import tremor.core.lair.LairWeb;
import tremor.item.DebugProbeItem;
import tremor.lair.WorldLairs;

/**
 * The probe, as the player holds it: using it sends a command for the aimed block, or opens the
 * probe menu while sneaking, and the menu's settings are sent to the server as commands as well.
 */
public final class ProbeTool {
    /** How far the probe reaches for a block, in blocks. */
    static final double RANGE = 192.0;
    /**
     * A use that comes within this many game ticks of the last counted use is ignored.
     */
    private static final int REPEAT_TICKS = 10;

    /** The panel's own key: unbound out of the box, but bindable. */
    static final KeyMapping PANEL = new KeyMapping("key.tremor.probe_panel", InputConstants.UNKNOWN.getValue(),
        "key.categories.tremor");

    /**
     * The add key, left Alt by default. Held during a probe use it asks for a report instead, and
     * with a left-click it spawns the chosen kind.
     */
    public static final KeyMapping ADD = new KeyMapping("key.tremor.probe_add", InputConstants.KEY_LALT, "key.categories.tremor");

    /**
     * What a plain use does with the aimed block. LURE spawns a tremor or sends it there, ROUTE
     * adds a route point, and LISTEN sends route listen.
     */
    enum Mode {
        LURE, ROUTE, LISTEN;

        Component label() {
            return Component.translatable("tremor.probe.mode." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Where the panel is: held, pinned, or not shown at all. */
    enum Panel {
        /**
         * The declaration order is the cycle next() walks, so reordering these changes what comes
         * after each place.
         */
        HELD("unpin"), PINNED("pin"), HIDDEN("hide");

        /** The argument of {@code tremor probe} that sets this. */
        private final String command;

        Panel(String command) {
            this.command = command;
        }

        Component label() {
            return Component.translatable("tremor.probe.button.panel." + name().toLowerCase(Locale.ROOT));
        }

        /**
         * Wraps from the last back to the first, so HIDDEN goes to HELD.
         */
        Panel next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** What the add button spawns, and the command that asks for each. */
    enum Kind {
        /**
         * The %s takes the aimed coordinates.
         */
        TREMOR("tremor spawn %s add"),
        CRAWLER("tremor crawler spawn %s"),
        LISTENER("tremor listener spawn %s");

        private final String command;

        Kind(String command) {
            this.command = command;
        }

        Component label() {
            return Component.translatable("tremor.probe.kind." + name().toLowerCase(Locale.ROOT));
        }

        /**
         * Steps by any amount, including negative ones. The + n keeps Java's negative remainder in
         * range: TREMOR turned by -1 gives (0 - 1) % 3 = -1, then (-1 + 3) % 3 = 2, which is
         * LISTENER.
         */
        Kind turn(int by) {
            int n = values().length;
            return values()[((ordinal() + by) % n + n) % n];
        }
    }

    static Mode mode = Mode.LURE;
    static Kind kind = Kind.TREMOR;
    /** The instance the menu's own tabs aim at; {@code -1} hands that to the server, which takes the nearest. */
    static int selected = -1;
    /** The debug views on, by the key of their {@code tremor debug} command. */
    static final Set<String> views = new HashSet<>();
    /** The debug panel, as this client last set it. */
    static Panel panel = Panel.HIDDEN;
    /** Quiet until set otherwise. */
    static boolean quiet = true;
    /** What the panel key brings back after a hide. */
    private static Panel shownBefore = Panel.HELD;

    /** Far enough back that the first use never counts as a repeat, without overflowing the difference. */
    private static long lastUse = Long.MIN_VALUE / 2;

    private ProbeTool() {}

    /**
     * Hooks the probe item's use up to use(boolean).
     */
    public static void init() {
        DebugProbeItem.onUse = ProbeTool::use;
    }

    public static void onRegisterKeys(RegisterKeyMappingsEvent e) {
        e.register(PANEL);
        e.register(ADD);
    }

    /**
     * Drains every queued press, and each one toggles, so two presses in one tick hide the panel
     * and show it again.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        while (PANEL.consumeClick()) {
            panel(panel == Panel.HIDDEN ? shownBefore : Panel.HIDDEN);
        }
    }

    /** One use of the probe: a report with the add key down, the menu while sneaking, otherwise a command for the aimed block. */
    static void use(boolean sneaking) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;
        long now = mc.level.getGameTime();
        // A clock that went backwards still counts as a fresh use, so the probe is not silenced
        // until time catches up. With lastUse = 100, a use at 105 is ignored and a use at 110
        // counts.
        if (now >= lastUse && now - lastUse < REPEAT_TICKS) return;
        lastUse = now;

        // The add key wins over sneaking: with both down, a use only asks for a report.
        if (ADD.isDown()) {
            report();
            return;
        }

        // Either the sneaking flag passed in or the shift key itself opens the menu.
        if (sneaking || mc.options.keyShift.isDown()) {
            mc.setScreen(new ProbeScreen());
        } else {
            String at = aimed(mc, player);
            // aimed has already told the player why there is no block.
            if (at == null) return;
            if (mode == Mode.LURE) {
                // With no tremor present, a lure spawns one at the block rather than sending one
                // there.
                if (ClientTremor.presence() == null) {
                    command("tremor spawn " + at);
                    return;
                }
                command("tremor goto " + at);
            } else {
                command((mode == Mode.ROUTE ? "tremor route add " : "tremor route listen ") + at);
            }
        }
    }

    /** The block at the crosshair, as the coordinates a command wants; {@code null} has told you why there is none. */
    private static String aimed(Minecraft mc, LocalPlayer player) {
        // Aims from the camera entity, so the pick follows whatever view is shown. The player is
        // used when there is none.
        Entity eye = mc.getCameraEntity() != null ? mc.getCameraEntity() : player;
        // Fluids are not picked, so aiming at water reaches the block beyond it.
        HitResult hit = eye.pick(RANGE, 1.0f, false);
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult block) {
            BlockPos pos = block.getBlockPos();
            // For example "12 64 -3", ready to follow a command word.
            return pos.getX() + " " + pos.getY() + " " + pos.getZ();
        }
        player.displayClientMessage(Component.translatable("tremor.probe.nothing"), true);
        return null;
    }

    /** The probe in the main hand, with no screen open. */
    private static boolean holding(Minecraft mc) {
        // False while any screen is open, so the scroll and click handlers leave menus alone.
        return mc.player != null && mc.screen == null && mc.player.getMainHandItem().getItem() instanceof DebugProbeItem;
    }

    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        double delta = event.getScrollDeltaY();
        // A zero vertical delta, as from a purely sideways scroll, changes nothing.
        if (!holding(mc) || !mc.options.keyShift.isDown() || delta == 0) return;
        event.setCanceled(true);
        // Scrolling up steps back through the kinds, and scrolling down steps forward.
        kind = kind.turn(delta > 0 ? -1 : 1);
        mc.player.displayClientMessage(Component.translatable("tremor.probe.kind_chosen", kind.label()), true);
    }

    /** The add key and left-click together, with the probe in hand, spawn the chosen kind where you aim. */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.isAttack() || !holding(mc) || !ADD.isDown()) return;
        // Cancelled so that the click hits nothing and no swing is shown.
        event.setCanceled(true);
        event.setSwingHand(false);
        String at = aimed(mc, mc.player);
        // For example, CRAWLER at 12 64 -3 sends "tremor crawler spawn 12 64 -3".
        if (at != null) command(String.format(Locale.ROOT, kind.command, at));
    }

    /**
     * Moves the panel, from the menu or the key alike. Hiding remembers where it was, so the key
     * can bring it back there.
     */
    static void panel(Panel where) {
        // Only a shown place is remembered, so hiding an already hidden panel keeps the earlier
        // place for the key to restore.
        if (where == Panel.HIDDEN && panel != Panel.HIDDEN) shownBefore = panel;
        panel = where;
        command("tremor probe " + where.command);
    }

    static void quiet(boolean on) {
        quiet = on;
        command("tremor probe quiet " + (on ? "on" : "off"));
    }

    /**
     * Resets this client's copy of the settings to their defaults. Nothing is sent to the server.
     */
    static void forget() {
        panel = Panel.HIDDEN;
        shownBefore = Panel.HELD;
        quiet = true;
        selected = -1;
        views.clear();
    }

    /** Turns a debug view on or off, by the key of its {@code tremor debug} command. */
    static void toggleView(String view) {
        if (!views.remove(view)) views.add(view);
        command("tremor debug " + view);
    }

    static void select(int instance) {
        selected = instance;
        // A negative instance goes out as "nearest", the same meaning selected = -1 has here.
        command("tremor probe select " + (instance < 0 ? "nearest" : Integer.toString(instance)));
    }

    /** Steps the selection through the instances last seen, in id order, starting from the selected
     * one, or from the first seen when none of them is selected. */
    static void turnSelection(int by) {
        List<Integer> seen = new ArrayList<>();
        for (var state : ClientTremor.lastStates()) seen.add(state.instance());
        if (seen.isEmpty()) {
            message(Component.translatable("tremor.probe.none_seen"));
            return;
        }
        // Taken before sorting, so when there is no valid selection the start is the first
        // instance in arrival order, not the lowest id.
        int current = selected >= 0 && seen.contains(selected) ? selected : seen.get(0);
        Collections.sort(seen);
        int at = seen.indexOf(current);
        // Wraps both ways. With seen 3, 7, 9, current 3 and by -1: (0 - 1) % 3 = -1, then (-1 + 3)
        // % 3 = 2, which selects 9.
        select(seen.get(((at + by) % seen.size() + seen.size()) % seen.size()));
    }

    /** Selects the instance closest to the view direction, within 25 degrees of it. */
    static void selectLookedAt() {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Vector3f look = camera.getLookVector();
        int best = -1;
        // Starts at cos 25° ≈ 0.906, so only instances inside that cone can win. A larger cosine
        // means a smaller angle.
        double bestCos = Math.cos(Math.toRadians(25.0));
        for (var state : ClientTremor.lastStates()) {
            var c = state.frame().center();
            double dx = c.x() - eye.x, dy = c.y() - eye.y, dz = c.z() - eye.z;
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // An instance at the eye counts as dead ahead, which also avoids dividing by a zero
            // length.
            double cos = length < 1.0e-6 ? 1.0 : (dx * look.x() + dy * look.y() + dz * look.z()) / length;
            if (cos > bestCos) {
                bestCos = cos;
                best = state.instance();
            }
        }
        if (best < 0) {
            message(Component.translatable("tremor.probe.none_looked_at"));
            return;
        }
        select(best);
    }

    /** Shown on the player's action bar. */
    private static void message(net.minecraft.network.chat.Component text) {
        if (Minecraft.getInstance().player != null) Minecraft.getInstance().player.displayClientMessage(text, true);
    }

    /** The Dev tab's switches, by name. Each returns the line that says what it changed. */
    public static String dev(String what) {
        Minecraft mc = Minecraft.getInstance();
        switch (what) {
            case "close" -> {
                mc.setScreen(null);
                return "probe: menu closed";
            }
            case "report" -> {
                report();
                return "probe: report asked for";
            }
            case "runoff-on", "runoff-off" -> {
                BellyStainPaint.runOff = what.endsWith("on");
                return "probe: the stain's run-off " + (what.endsWith("on") ? "on" : "off");
            }
            case "ride-on", "ride-off" -> {
                BellyStainPaint.ride = what.endsWith("on");
                return "probe: the stain rides the copies " + (what.endsWith("on") ? "on" : "off");
            }
            case "reload" -> {
                mc.reloadResourcePacks();
                return "probe: the resources reloading";
            }
            case "dry-on", "dry-off" -> {
                DeformationRenderer.dryPools = what.endsWith("on");
                return "probe: the ground under oil keeps still " + (what.endsWith("on") ? "on" : "off");
            }
            case "blots-hide", "blots-show" -> {
                LairBlots.hidden = what.endsWith("hide");
                return "probe: the painted oil " + (what.endsWith("hide") ? "hidden" : "shown");
            }
            case "peaceful-on", "peaceful-off" -> {
                // The rule being on means the flag is false, so the flag is set only by
                // peaceful-off.
                TremorSwitch.keptOnPeaceful = what.endsWith("off");
                return "probe: the peaceful rule " + (what.endsWith("on") ? "on" : "off");
            }
            case "blots-on", "blots-off" -> {
                WorldLairs.blots = what.endsWith("on");
                return "probe: a lair's oil " + (what.endsWith("on") ? "painted in blots" : "as oiled stone");
            }
            case "next" -> {
                turnSelection(1);
                return "probe: commands go to #" + selected;
            }
            default -> {}
        }
        // Checked before the skip- prefix, which would otherwise take it.
        if (what.equals("skip-press")) {
            return SkipButton.press();
        }
        if (what.startsWith("skip-")) {
            return SkipButton.dev(what.substring("skip-".length()));
        }
        if (what.startsWith("web-edge-")) {
            // Only a name ending in "off" makes the veins edgeless. The veins are laid again so
            // the change shows.
            LairVeins.edgeless = what.endsWith("off");
            WorldLairClient.layVeinsAgain();
            return "probe: the web over the faces' edges " + (what.endsWith("off") ? "off" : "on");
        }
        if (what.startsWith("vine-")) {
            return VineStir.dev(what.substring("vine-".length()));
        }
        if (what.startsWith("floor-") || what.startsWith("walls-")) {
            if (what.startsWith("floor-")) {
                // A suffix that is not an integer throws NumberFormatException.
                LairWeb.floor = Integer.parseInt(what.substring("floor-".length()));
            } else {
                // Only walls-today gives 0.25; every other walls- name gives 0.0.
                LairWeb.wallLeast = what.equals("walls-today") ? 0.25 : 0.0;
            }
            WorldLairClient.layVeinsAgain();
            return "probe: lair web floor " + LairWeb.floor + ", walls' least " + LairWeb.wallLeast;
        }
        if (what.startsWith("advancements")) {
            return AdvancementView.show(what);
        }
        if (what.startsWith("lang-")) {
            return AdvancementView.lang(what.substring("lang-".length()));
        }
        if (what.startsWith("glimpse-")) {
            int n = Integer.parseInt(what.substring("glimpse-".length()));
            DebugScramble.force(n, 3000L);
            return "probe: glimpse " + n;
        }
        ProbeScreen.Tab tab = ProbeScreen.Tab.valueOf(what.toUpperCase(Locale.ROOT));
        ProbeScreen.open(tab);
        return "probe: menu on " + tab.name().toLowerCase(Locale.ROOT);
    }

    /** Asks the server for a probe report. */
    static void report() {
        // ProbeReport is told a report is coming before the command goes out.
        ProbeReport.asked();
        command("tremor probe report");
    }

    static void command(String command) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player there is no connection, and the command is dropped.
        if (player != null) player.connection.sendCommand(command);
    }
}
