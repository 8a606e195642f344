package tremor.hearing;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import tremor.config.TremorConfig;

/**
 *  The player's own speech, witnessed: voice levels reported by voice chat are turned into
 *  vibrations the world can hear.
 */
public final class Voices {
	/** Ticks between two witnessed voices of one player. */
	static final int INTERVAL_TICKS = 10;
	/** A player whose next allowed tick is this long past is forgotten. */
	private static final int FORGET_TICKS = 20 * 60;

	/** Written by the voice chat side, read on the server tick, hence concurrent. */
	private static final Map<UUID, double[]> SPOKEN = new ConcurrentHashMap<>();

	/** The earliest tick at which each player may be heard again. */
	private static final Map<UUID, Long> NEXT = new java.util.HashMap<>();

	private Voices() {}

	/** Records a voice level in dBFS for a player; the loudest one until the next tick wins. */
	public static void heard(UUID player, double dbfs, boolean whispering) {
		// A silent frame from level() is negative infinity, so it is never recorded.
		if (player == null || !Double.isFinite(dbfs)) return;
		//  of one voice in one window only the loudest says anything about how much of it there was
		SPOKEN.merge(player, new double[] {dbfs, whispering ? 1 : 0},
				(old, now) -> old[0] >= now[0] ? old : now);
	}

	/**
	 * Clears anything left over from an earlier session, so it is not heard, or rate-limited,
	 * after logging in.
	 */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		SPOKEN.remove(event.getEntity().getUUID());
		NEXT.remove(event.getEntity().getUUID());
	}

	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || SPOKEN.isEmpty()) return;
		var voice = TremorConfig.COMMON.voice;
		// While disabled, voices are discarded rather than kept, so nothing is replayed when the
		// feature is turned back on.
		if (!voice.enabled.get()) { SPOKEN.clear(); return; }
		long now = level.getGameTime();
		// FORGET_TICKS is 1200 ticks, one minute at 20 ticks per second.
		NEXT.values().removeIf(nextTick -> nextTick < now - FORGET_TICKS);

		for (var listener : level.players()) {
			var id = listener.getUUID();
			var nextTick = NEXT.get(id);
			// While a player is waiting, their voice stays in SPOKEN and keeps merging. The
			// loudest sound from the wait is heard at the next allowed tick.
			if (nextTick != null && now < nextTick) continue;
			// Only players in this level are taken here; other players' entries wait for their own
			// level's tick.
			var heard = SPOKEN.remove(id);
			if (heard == null || listener.isSpectator()) continue;

			var loudness = loudness(heard[0], heard[1] > 0,
					voice.quietDb.get(), voice.loudDb.get(), voice.loudness.get(), voice.whisperFactor.get());
			// The negated comparison also skips NaN. The interval only starts once something was
			// actually heard.
			if (!(loudness > 0)) continue;
			NEXT.put(id, now + INTERVAL_TICKS);
			VibrationListener.spoke(listener, loudness,
					String.format(Locale.ROOT, "voice %.0f dB%s", heard[0],
							heard[1] > 0 ? ", whispered" : ""));
		}
	}

	/** RMS of a PCM frame against full scale, in dB: 0 is full, so every quiet voice is a negative number. */
	public static double level(short[] pcm) {
		if (pcm == null || pcm.length == 0) return Double.NEGATIVE_INFINITY;
		double sum = 0;
		for (short sample : pcm) sum += (double) sample * sample;
		double rms = Math.sqrt(sum / pcm.length);
		// For example, an RMS of 3277 gives 20·log10(0.1), which is -20 dB.
		return rms <= 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(rms / 32768);
	}

	/** One window of voice to the loudness it puts in the air, linear between the quiet and loud levels. */
	public static double loudness(double dbfs, boolean whispered, double quiet, double full, double max, double whisperFactor) {
		// A level at or below quiet gives 0, and so does a configuration where full is not above
		// quiet.
		if (!(dbfs > quiet) || !(full > quiet)) return 0;
		// Above full the value is capped at 1. For example, with quiet -50, full -20 and a voice
		// at -35, along is 0.5; with max 10 that gives 5, and 2.5 if whispered with a factor of
		// 0.5.
		var along = Math.min(1, (dbfs - quiet) / (full - quiet));
		return max * along * (whispered ? whisperFactor : 1);
	}
}
