package tremor.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import tremor.network.TremorMarksPayload;

/**
 * Shows a change of the player's marks below the middle of the screen, rolling the count from
 * the old value to the new one on an odometer, or a short notice when it stayed the same.
 */
public final class MarksCounter {
	private MarksCounter() {}

	private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tremor", "marks_counter");

	/** Notice length in ticks when the count changed. */
	private static final double LENGTH = 80;

	/** Notice length in ticks when the count stayed the same. */
	private static final double LENGTH_NONE = 55;

	/** Text color. */
	private static final int ACCENT = 0xE03434;

	private static final int BELOW_MIDDLE = 26;
	private static final int LINE = 10;
	private static final int DIGIT = 6;
	private static final int GAP = 4;

	/** Tick of the notice at which the count starts rolling. */
	private static final double ROLL_START = 9;

	/** Roll duration in ticks, lengthened per mark of the change, up to four marks. */
	private static final double ROLL_TICKS = 14;

	private static final double ROLL_PER_MARK = 4;

	/** How far the roll overshoots the new count before settling. */
	private static final double ROLL_OVERSHOOT = 1.1;

	private static int from;
	private static int to;

	/** Game time the current notice started at; NaN when there is nothing to draw. */
	private static double start = Double.NaN;

	/** A count that just arrived: its first frame sets the start. */
	private static boolean pending;

	/** The last value a tick sound was played for. */
	private static int ticked = Integer.MIN_VALUE;

	public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.OVERLAY_MESSAGE, ID, MarksCounter::render);
	}

	public static void accept(TremorMarksPayload payload) {
		from = payload.before();
		to = payload.after();
		// The start is set on the first frame because game time is read there. Setting ticked to
		// from keeps the starting number silent.
		pending = true;
		ticked = from;
	}

	private static void render(GuiGraphics graphics, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		// Leaving the world drops any notice in progress, including one that has not started yet.
		if (mc.level == null) {
			start = Double.NaN;
			pending = false;
			return;
		}

		double time = mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false);

		if (pending) {
			start = time;
			pending = false;
		}
		if (Double.isNaN(start)) return;

		boolean none = from == to;
		// An unchanged count gets the shorter notice
		double length = none ? LENGTH_NONE : LENGTH;
		double t = time - start;
		if (t > length) {
			start = Double.NaN;
			return;
		}

		NoticeMotion.Pose pose = NoticeMotion.at(Math.max(0, t), length, time);
		// The notice's timer keeps running even while nothing is drawn.
		if (mc.options.hideGui || pose.alpha() < 0.05) return;

		graphics.pose().pushPose();
		graphics.pose().translate(graphics.guiWidth() / 2f, graphics.guiHeight() / 2f + BELOW_MIDDLE + (float) pose.dy(), 0);
		graphics.pose().scale((float) pose.scale(), (float) pose.scale(), 1);
		int alpha = (int) Math.round(pose.alpha() * 255) << 24;

		if (none) {
			Component text = Component.translatable("tremor.marks.none");
			graphics.drawString(mc.font, text, -mc.font.width(text) / 2, 0, alpha | ACCENT, true);
			graphics.pose().popPose();
			return;
		}

		// A change of 2 rolls for 14 + 8 = 22 ticks. A change of 10 is capped at 4 marks, giving
		// 30 ticks, so the roll ends by tick 39, well before LENGTH.
		double roll = ROLL_TICKS + ROLL_PER_MARK * Math.min(4, Math.abs(from - to));
		double u = Math.max(0, Math.min(1, (t - ROLL_START) / roll));
		// backOut overshoots the new count before settling. A drop toward 0 can therefore pass
		// below 0, which the Math.max calls here and in Odometer clamp.
		double value = from + (to - from) * NoticeMotion.backOut(u, ROLL_OVERSHOOT);

		// A tick sound each time the shown number changes
		int shown = (int) Math.round(Math.max(0, value));
		if (shown != ticked) {
			ticked = shown;
			mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 1.7f, 0.25f));
		}

		Component label = Component.translatable("tremor.marks.counter");
		// Sizing for the larger count keeps the columns from shifting during the roll.
		int places = Odometer.places(Math.max(from, to));
		int labelWidth = mc.font.width(label);
		int width = labelWidth + GAP + places * DIGIT - 1;
		graphics.drawString(mc.font, label, -width / 2, 0, alpha | ACCENT, true);

		int x0 = -width / 2 + labelWidth + GAP;
		for (Odometer.Glyph g : Odometer.glyphs(value, places)) {
			// A digit fades with its distance from the line. At half a line off it keeps 0.5^1.5 ≈
			// 0.35 of the alpha.
			double fade = pose.alpha() * Math.pow(1 - Math.abs(g.offset()), 1.5);
			if (fade < 0.05) continue;
			graphics.pose().pushPose();
			graphics.pose().translate(0, (float) (g.offset() * LINE), 0);
			// Place 0 is the rightmost column.
			graphics.drawString(mc.font, String.valueOf(g.digit()),
					x0 + (places - 1 - g.place()) * DIGIT, 0, (int) Math.round(fade * 255) << 24 | ACCENT, true);
			graphics.pose().popPose();
		}
		graphics.pose().popPose();
	}
}
