package tremor.client.depth;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

import tremor.config.TremorConfig;
import tremor.network.TremorDepthPayload;
import tremor.network.TremorDepthSkipPayload;

/**
 * The hold-to-skip button shown at the start of a depth run: a key cap at the bottom right with the word beside
 * it, and a rim of flesh growing around the cap while the key is held. A full hold asks the server to skip.
 * The button can be turned off in the client config.
 */
public final class SkipButton {

	/** Default key: R. */
	public static final KeyMapping SKIP = new KeyMapping("key.tremor.skip", GLFW.GLFW_KEY_R,
			"key.categories.tremor");
	/** Ticks the key must be held for the skip to fire: 1.3 seconds. */
	private static final int HOLD = 26;
	/** Ticks the button shows while not held, and the ticks it takes to fade in and out. */
	private static final int SHOW = 40, FADE_IN = 5, FADE_OUT = 14;

	/** Size of the key cap in pixels. */
	private static final int CAP = 16;
	/** Flesh tones, dark to light, then the outer rim, the odd lit cell and the inner seam. */
	private static final int[] FLESH = {0xFF2C080E, 0xFF3A0A12, 0xFF4A0E18, 0xFF5E1420};
	/**
	 * The outer rim, the odd lit cell, and the inner seam.
	 */
	private static final int RIM = 0xFF1A0508, LIT = 0xFF7A1C2A, SEAM = 0xFF240609;
	/** Part of the fill over which one border cell grows to full. */
	private static final double SWELL = 0.18;

	/** Fill 0..1; drains when the key is let go. */
	private static double hold;
	/** Game time the button last appeared, whether it was there last tick, and whether the skip was sent. */
	private static long shownAt = Long.MIN_VALUE / 2;
	/**
	 * asked is cleared whenever the button appears anew.
	 */
	private static boolean there, asked;
	/** The probe's fixed fill: a fraction in 0..1, or negative for live play. */
	static double mock = -1;

	private SkipButton() {}

	public static void init() {
		NeoForge.EVENT_BUS.addListener(SkipButton::onClientTick);
	}

	public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
		event.register(SKIP);
	}

	public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.HOTBAR, ResourceLocation.fromNamespaceAndPath("tremor", "depth_skip"),
				SkipButton::render);
	}

	/** Skippable during the first 75 seconds of a run in play, before the chase or the tunnels begin. */
	private static boolean skippable(Minecraft mc) {
		TremorDepthPayload d = DepthClient.state();
		if (mc.level == null || mc.player == null || !DepthClient.here()) return false;
		// Negative chase or tunnels values mean they have not begun; a start of 0 or less means no
		// run.
		if (!d.play() || d.chase() >= 0 || d.tunnels() >= 0 || d.start() <= 0) return false;
		double elapsed = (mc.level.getGameTime() - d.start()) / 20.0;
		return elapsed >= 0 && elapsed < 75.0;
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		boolean show = skippable(mc);
		// Start the fade and allow a new request on each fresh showing.
		if (show && !there) { shownAt = mc.level.getGameTime(); asked = false; }
		there = show;
		if (!show) { hold = 0; return; }
		// Fill only with no screen open, and ask the server once per showing.
		if (SKIP.isDown() && mc.screen == null) {
			// The fill grows by 1/26 per tick and is full after 26 ticks. Once asked, the fill
			// stays at 1 and never drains while shown. The 1e-9 keeps 26 steps of 1/26, a hair under 1
			// in floating point, from needing a 27th tick.
			if (!asked && (hold = Math.min(1, hold + 1.0 / HOLD + 1e-9)) >= 1) {
				asked = true;
				PacketDistributor.sendToServer(TremorDepthSkipPayload.INSTANCE);
			}
		} else if (!asked) {
			// The fill drains twice as fast as it fills: a full fill empties in 13 ticks.
			hold = Math.max(0, hold - 2.0 / HOLD);
		}
	}

	/** Probe command: holds the fill at a percent, or {@code off} for live play. */
	public static String dev(String what) {
		// Any text other than "off" must parse as an integer, or it throws NumberFormatException.
		mock = what.equals("off") ? -1 : Math.max(0, Math.min(100, Integer.parseInt(what))) / 100.0;
		return "probe: skip button " + (mock < 0 ? "as in play" : "held at " + Math.round(mock * 100) + " %");
	}

	/** Probe command: sends the skip request as if the key had been held. */
	public static String press() {
		// This skips both the skippable check and the once-per-showing limit.
		PacketDistributor.sendToServer(TremorDepthSkipPayload.INSTANCE);
		return "probe: the skip asked";
	}

	private static void render(GuiGraphics g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		// The config hides only the drawing; holding the key still sends the skip.
		if (mc.level == null || mc.options.hideGui || !TremorConfig.CLIENT.skipButton.get()) return;
		double fill, alpha;
		if (mock >= 0) { fill = mock; alpha = 1; }
		else if (hold > 0) { fill = hold; alpha = 1; }
		else if (there) {
			// Unheld, the button fades in, stays, and fades out within SHOW ticks of appearing.
			double age = mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false) - shownAt;
			if (age < 0 || age > SHOW) return;
			// For example, age 2.5 gives alpha 0.5 and age 33 gives 7/14 = 0.5; from 5 to 26 the
			// button is fully opaque.
			fill = 0; alpha = Math.min(Math.min(1, age / FADE_IN), Math.min(1, (SHOW - age) / FADE_OUT));
		} else return;
		if (alpha <= 0.02) return;
		Font font = mc.font;
		var word = Component.translatable("tremor.skip.button");
		int x = g.guiWidth() - 14 - CAP - 8 - font.width(word);
		int y = g.guiHeight() - CAP - 14;
		// The flesh under the cap, the cap, then the flesh's inner edge over the cap.
		flesh(g, x, y, fill, false, alpha);
		cap(g, font, x, y, alpha);
		flesh(g, x, y, fill, true, alpha);
		g.drawString(font, word, x + CAP + 8, y + 4, fade(0xFFA0A0A0, alpha), true);
	}

	/** Scales a colour's alpha, keeping at least a trace of it. */
	private static int fade(int c, double alpha) {
		// Font draws an alpha below 4 as opaque, so a floor of 5 keeps fading text from flashing
		// back.
		int a = Math.max(5, (int) Math.round((c >>> 24) * alpha));
		return (a << 24) | (c & 0xFFFFFF);
	}

	/** A grey key cap, lit at the top and left, shaded at the bottom and right, with the key's name on it. */
	private static void cap(GuiGraphics g, Font font, int x, int y, double alpha) {
		g.fill(x, y, x + CAP, y + CAP, fade(0xFF1E1E1E, alpha));
		g.fill(x + 1, y + 1, x + CAP - 1, y + CAP - 1, fade(0xFF8B8B8B, alpha));
		g.fill(x + 1, y + 1, x + CAP - 1, y + 3, fade(0xFFC6C6C6, alpha));   // lit top
		g.fill(x + 1, y + 1, x + 3, y + CAP - 1, fade(0xFFC6C6C6, alpha));  // lit left
		g.fill(x + 1, y + CAP - 3, x + CAP - 1, y + CAP - 1, fade(0xFF555555, alpha)); // shaded bottom
		g.fill(x + CAP - 3, y + 1, x + CAP - 1, y + CAP - 1, fade(0xFF555555, alpha)); // shaded right
		String key = SKIP.getTranslatedKeyMessage().getString();
		// Longer key names are cut to their first letter.
		key = key.length() > 2 ? key.substring(0, 1) : key;
		g.drawString(font, key, x + CAP / 2 - font.width(key) / 2 + 1, y + CAP / 2 - 4, fade(0xFF202020, alpha), false);
	}

	/**
	 * The flesh growing around the cap's border as the fill rises: outward strokes of uneven thickness ending
	 * in a dark rim, with the odd lit cell on the top and left, or, with {@code over}, their inner edge drawn
	 * over the cap.
	 */
	private static void flesh(GuiGraphics g, int x, int y, double fill, boolean over, double alpha) {
		// Sixty border cells for a 16-pixel cap: 15 per side.
		int cells = 4 * (CAP - 1);
		for (int n = 0; n < cells; n++) {
			int[] cell = edge(n);
			// Cell n starts at fill n/60 and is full 0.18 later. For example, cell 30 grows from
			// 0.5 to 0.68.
			double passed = fill >= 1 ? 1 : (fill - (double) n / cells) / SWELL;
			// Cells the fill has not reached yet stay bare.
			if (passed <= 0) continue;
			// Gives 1 or 2 steps, plus one on about a ninth of the cells: 1 to 3 in all.
			int steps = 1 + (int) Math.round(1.2 * noise(n * 0.31)) + (hash(n, 1) % 9 == 0 ? 1 : 0);
			int thick = (int) Math.ceil(Math.min(1, passed) * steps);
			int floor = x + cell[0], y2 = y + cell[1], dx = cell[2], dy = cell[3];
			// True on the top and left sides, where the outward direction points up or left.
			boolean corner = dx < 0 || dy < 0;
			if (over) {
				// A cell or two inward over the cap, the last one in the seam colour.
				int taper = thick < 2 ? 0 : hash(n, 5) % 2;
				for (int k = 0; k < taper + (thick >= 2 ? 1 : 0); k++) {
					int fx = floor - dx * k, fy = y2 - dy * k;
					int tone = k == taper ? SEAM : FLESH[corner ? 2 + hash(n, 6) % 2 : hash(n, 6) % 2];
					g.fill(fx, fy, fx + 1, fy + 1, fade(tone, alpha));
				}
				continue;
			}
			for (int k = 1; k <= thick; k++) {
				int cx = floor + dx * k, cy = y2 + dy * k;
				int tone = hash(n + 11 * k, 4) % 2;
				int colour = k == thick ? RIM : corner ? k == thick - 1 && hash(n, 3) % 3 == 0 ? LIT : FLESH[2 + tone] : FLESH[tone];
				g.fill(cx, cy, cx + 1, cy + 1, fade(colour, alpha));
				// A diagonal corner also fills its two side neighbours so the stroke has no gaps.
				if (dx != 0 && dy != 0) {
					g.fill(cx - dx, cy, cx - dx + 1, cy + 1, fade(colour, alpha));
					g.fill(cx, cy - dy, cx + 1, cy - dy + 1, fade(colour, alpha));
				}
			}
		}
	}

	/** The n-th pixel of the cap's border, clockwise from the top-left corner, and the outward direction there;
	 *  at the corners it points out diagonally. */
	private static int[] edge(int n) {
		final int e = CAP - 1;
		if (n < e) return new int[] {n, 0, n == 0 ? -1 : 0, -1};
		if ((n -= e) < e) return new int[] {e, n, 1, n == 0 ? -1 : 0};
		if ((n -= e) < e) return new int[] {e - n, e, n == 0 ? 1 : 0, 1};
		// Here n still counts from the bottom side's start, so n == e is the bottom-left corner.
		// For example, n = 0 gives (0, 0, -1, -1).
		return new int[] {0, e - (n - e), -1, n == e ? 1 : 0};
	}

	/** Value noise along the perimeter: knots a few cells apart, the stroke glides between them. */
	private static double noise(double t) {
		int a = (int) Math.floor(t);
		// Smoothstep easing between the two knots.
		double f = t - a, s = f * f * (3 - 2 * f);
		return (hash(a, 9) % 1000 / 1000.0) * (1 - s) + (hash(a + 1, 9) % 1000 / 1000.0) * s;
	}

	private static int hash(int x, int y) {
		int h = x * 73244475 ^ y * 668265261;
		h ^= h >>> 15;
		h *= 739982445;
		h ^= h >>> 12;
		// Masking the sign bit keeps the later modulos non-negative.
		return h & 0x7FFFFFFF;
	}
}
