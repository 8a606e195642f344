/*
 * Builds the client half of a debug report and joins it with the server's half when that arrives.
 * asked() stores a snapshot of the client text and a timestamp as the request goes out. accept()
 * then prepends a header and the server text, copies the result to the clipboard and logs it, or
 * drops it if nothing was asked or more than ten seconds have passed. The client text lists
 * settings, the tremors the client renders, the chosen tremor's deformation and a block dump
 * around its centre, or around the player when no tremor is seen.
 */
package tremor.client;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import tremor.Tremor;
import tremor.client.render.DeformationRenderer;
import tremor.config.TremorConfig;
import tremor.core.shape.BumpParams;
import tremor.debug.DebugReport;
import tremor.network.TremorReportPayload;

/**
 * The client's part of a debug report: its settings, the tremors it sees and the ground under
 * the chosen hill.
 *
 * <p>The ground is printed as layers of blocks, one layer per height from the bottom up, with
 * a key from a character to a block state.
 */
public final class ProbeReport {

    /** Blocks each way from the centre, horizontally. */
    private static final int AROUND = 7;
    /** Blocks below the centre. */
    private static final int BELOW = 6;
    /** Blocks above the centre. */
    private static final int ABOVE = 6;

    /**
     * Passed to the deformation renderer's report as the radius of the hill to describe.
     */
    private static final double HILL_RADIUS = 7.0;

    /**
     * Gives 62 key characters; air is always '.', and states beyond the 62nd all print as '?'.
     */
    private static final String CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** The client's part of a report that has been asked for and not yet answered. */
    private static String clientPart;
    private static long askedAt;
    /**
     * Ten seconds; a server answer arriving later than this after asked() is discarded.
     */
    private static final long WAIT_NANOS = 10_000_000_000L;

    private ProbeReport() {
    }

    /** Called when the request goes out, so the answer can be joined with this half. */
    static void asked() {
        clientPart = client();
        askedAt = System.nanoTime();
    }

    /** Joins the server's part with the client's and puts the whole thing on the clipboard. */
    public static void accept(TremorReportPayload payload) {
        // The pending half is cleared before the checks, so a second or late answer to the same
        // request finds null and is ignored.
        String client = clientPart;
        clientPart = null;
        if (client == null || System.nanoTime() - askedAt > WAIT_NANOS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        String report = "# Tremor report, "
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                + "\n" + payload.text() + client;
        mc.keyboardHandler.setClipboard(report);
        Tremor.LOGGER.info("Tremor report copied to the clipboard:\n{}", report);
        if (mc.player != null) {
            // Splitting with limit -1 keeps trailing empty strings, so "a\nb\n" counts as three
            // lines.
            mc.player.displayClientMessage(Component.translatable("tremor.probe.report.copied",
                    report.split("\n", -1).length, report.length()), true);
        }
    }

    static String client() {
        Minecraft mc = Minecraft.getInstance();
        StringBuilder out = new StringBuilder();
        out.append("## client\n");

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        // Locale.ROOT keeps decimal points and lower-casing independent of the user's locale; the
        // GUI scale is truncated to an int.
        out.append(String.format(Locale.ROOT,
                "mod tremor %s, fps %d, render distance %d, graphics %s, gui scale %d, shader mods %s%n",
                DebugReport.version("tremor"), mc.getFps(),
                mc.options.getEffectiveRenderDistance(), mc.options.graphicsMode().get().name()
                        .toLowerCase(Locale.ROOT), (int) mc.getWindow().getGuiScale(), shaders()));
        out.append(String.format(Locale.ROOT, "camera at %.3f %.3f %.3f, yaw %.1f, pitch %.1f, %s%s%n",
                eye.x, eye.y, eye.z, camera.getYRot(), camera.getXRot(),
                mc.options.getCameraType() == CameraType.FIRST_PERSON ? "first person" : "third person",
                mc.isPaused() ? ", paused" : ""));

        StringBuilder changed = new StringBuilder();
        DebugReport.changed(changed, TremorConfig.CLIENT_SPEC.getValues(), "");
        out.append("client settings not at their default: ")
                .append(changed.length() == 0 ? "none" : (CharSequence) changed).append('\n');

        List<ClientTremor.RenderState> states = ClientTremor.lastStates();
        out.append("## tremors seen (client), nearest first\n");
        if (states.isEmpty()) {
            out.append("none\n");
        }
        for (ClientTremor.RenderState state : states) {
            BumpParams p = state.params();
            // A NaN ripple age marks a tremor with no ripple and prints as none.
            out.append(String.format(Locale.ROOT,
                    "#%d %s: centre %s, normal %s, forward %s, amplitude %.3f of %.3f, sigma front %.3f back %.3f side %.3f, ripple %s%n",
                    state.instance(), state.stage().name().toLowerCase(Locale.ROOT),
                    DebugReport.vec(state.frame().center()), DebugReport.vec(state.frame().normal()),
                    DebugReport.vec(state.frame().forward()), p.amplitude(), state.fullAmplitude(),
                    p.sigmaFront(), p.sigmaBack(), p.sigmaSide(),
                    Double.isNaN(state.rippleAgeSeconds()) ? "none"
                            : String.format(Locale.ROOT, "%.2f s old", state.rippleAgeSeconds())));
        }

        ClientTremor.RenderState chosen = chosen(states);
        // With a tremor chosen, the dump is centred on its frame centre; otherwise it falls back
        // to the player's block, and with neither, no ground is dumped.
        if (chosen != null && mc.level != null) {
            out.append("## hill of #").append(chosen.instance()).append(" (client)\n");
            DeformationRenderer.report(out, chosen.instance(), HILL_RADIUS,
                    mc.level.getGameTime());
            terrain(out, mc, BlockPos.containing(chosen.frame().center().x(),
                    chosen.frame().center().y(), chosen.frame().center().z()));
        } else if (mc.player != null) {
            terrain(out, mc, mc.player.blockPosition());
        }
        return out.toString();
    }

    /** The tremor selected with the probe tool, or else the nearest one. */
    private static ClientTremor.RenderState chosen(List<ClientTremor.RenderState> states) {
        for (ClientTremor.RenderState state : states) {
            // The selection matches by instance number; if the selected tremor is not among the
            // seen states, the first one, which is the nearest, is used.
            if (state.instance() == ProbeTool.selected) {
                return state;
            }
        }
        return states.isEmpty() ? null : states.get(0);
    }

    private static void terrain(StringBuilder out, Minecraft mc, BlockPos centre) {
        int x0 = centre.getX() - AROUND;
        int y0 = centre.getY() - BELOW;
        int z0 = centre.getZ() - AROUND;
        // With AROUND 7 and BELOW and ABOVE 6, the box is 15 by 13 by 15, which is 2925 blocks.
        int size = AROUND * 2 + 1;
        int height = BELOW + 1 + ABOVE;

        // Insertion order makes the printed key follow the order in which states were first met,
        // and that same order fixes each state's character.
        Map<BlockState, Character> palette = new LinkedHashMap<>();
        List<String> slices = new ArrayList<>();
        List<Character> homogeneous = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            StringBuilder slice = new StringBuilder();
            // Zero marks that no block of this layer has been seen yet; it never collides with a
            // real character, which is '.', one of CHARS or '?'.
            char first = 0;
            boolean uniform = true;
            for (int dz = 0; dz < size; dz++) {
                // Each row starts with its z coordinate, right-aligned in six columns.
                slice.append(String.format(Locale.ROOT, "%6d ", z0 + dz));
                for (int dx = 0; dx < size; dx++) {
                    BlockState state = mc.level.getBlockState(at.set(x0 + dx, y0 + dy, z0 + dz));
                    char c;
                    if (state.isAir()) {
                        c = '.';
                    } else {
                        Character known = palette.get(state);
                        if (known == null) {
                            known = palette.size() < CHARS.length() ? CHARS.charAt(palette.size())
                                    : '?';
                            palette.put(state, known);
                        }
                        c = known;
                    }
                    slice.append(c);
                    // Only block characters are compared, not the z prefix, so a uniform layer is
                    // one where all 225 blocks map to the same character.
                    if (first == 0) {
                        first = c;
                    } else if (c != first) {
                        uniform = false;
                    }
                }
                slice.append('\n');
            }
            slices.add(slice.toString());
            // A layer that is one block throughout is reported as a single line; a layer with
            // more than one block in it is kept in full.
            homogeneous.add(uniform ? first : null);
        }

        out.append(String.format(Locale.ROOT,
                "## ground (client): %d x %d x %d blocks from %d %d %d, x east along a row, a row per z, a layer per y from the bottom up%n",
                size, height, size, x0, y0, z0));
        out.append("palette: .=air");
        for (Map.Entry<BlockState, Character> e : palette.entrySet()) {
            out.append(' ').append(e.getValue()).append('=').append(BlockStateParser.serialize(e.getKey()));
        }
        out.append('\n');
        // Runs of consecutive uniform layers with the same character collapse to one line; for
        // example, layers 58, 59 and 60 all 'a' print as y 58..60 all a. A single uniform layer
        // prints without the range, and dy is advanced inside the loop body.
        for (int dy = 0; dy < height; ) {
            Character uniform = homogeneous.get(dy);
            if (uniform == null) {
                out.append("y ").append(y0 + dy).append('\n').append(slices.get(dy));
                dy++;
                continue;
            }
            int run = dy;
            // The run stops at the top layer or at the first layer that is mixed (null) or uniform
            // in another character.
            while (run + 1 < height && uniform.equals(homogeneous.get(run + 1))) {
                run++;
            }
            out.append("y ").append(y0 + dy)
                    .append(run > dy ? ".." + (y0 + run) : "").append(" all ").append(uniform)
                    .append('\n');
            dy = run + 1;
        }
    }

    private static String shaders() {
        StringBuilder found = new StringBuilder();
        // Each listed mod id that is loaded is added in this fixed order, separated by single
        // spaces.
        for (String id : new String[]{"iris", "oculus", "sodium", "embeddium", "rubidium"}) {
            if (ModList.get().isLoaded(id)) {
                found.append(found.length() == 0 ? "" : " ").append(id);
            }
        }
        return found.length() == 0 ? "none" : found.toString();
    }
}
