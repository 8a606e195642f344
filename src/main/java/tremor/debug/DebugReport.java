/*
 * Builds a plain-text report for one server player, in sections headed with "##". The server
 * section holds mod and game versions, world and player state, and every config setting whose
 * current value differs from its default. Then come the probe's own lines from DebugProbe. When a
 * tremor entity is found, a last section gives its crawler motion and bump shape. The tremor is
 * picked the same way the probe picks it, so the player's chosen instance wins over the nearest
 * one while it still has an entity.
 */
package tremor.debug;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

import tremor.TremorSwitch;
import tremor.config.TremorConfig;
import tremor.core.math.Vec3;
import tremor.core.motion.Crawler;
import tremor.core.shape.BumpParams;
import tremor.entity.TremorEntity;
import tremor.entity.TremorRuntime;
import tremor.hollow.Marks;

/**
 * A plain-text debug report: the version and environment, the settings that differ from
 * their defaults, the probe's lines and the state of the tremor.
 */
public final class DebugReport {

    private DebugReport() {}

    /**
     * The report: version and environment, the settings that differ from their defaults,
     * then the probe's lines and the reported tremor's state.
     */
    public static String text(ServerPlayer player) {
        StringBuilder out = new StringBuilder();
        ServerLevel level = player.serverLevel();
        MinecraftServer server = level.getServer();

        out.append("## server\n");
        // Locale.ROOT keeps decimal points and digits the same whatever locale the server runs in,
        // so reports read alike across machines.
        out.append(String.format(Locale.ROOT,
                "mod tremor %s, %s %s, minecraft %s, %s server, %d player(s)%n",
                version("tremor"), "neoforge", version("neoforge"),
                SharedConstants.getCurrentVersion().getName(),
                server.isDedicatedServer() ? "dedicated" : "integrated",
                server.getPlayerCount()));
        // Day time counts ticks across days: dividing by 24000 gives the day number and the
        // remainder the tick within that day, e.g. 50000 gives day 2 at 2000.
        long day = level.getDayTime();
        out.append(String.format(Locale.ROOT,
                "seed %d, %s, game time %d, day %d at %d, difficulty %s, doTremor %b%n",
                level.getSeed(), level.dimension().location(), level.getGameTime(),
                day / 24000L, day % 24000L, level.getDifficulty().getKey(),
                level.getGameRules().getBoolean(TremorSwitch.RULE)));
        out.append(String.format(Locale.ROOT,
                "player at %.3f %.3f %.3f, yaw %.1f, pitch %.1f, %s, marks %d%n",
                player.getX(), player.getY(), player.getZ(), player.getYRot(),
                player.getXRot(), player.gameMode.getGameModeForPlayer().getName(),
                Marks.of(player)));
        // Gathered apart so that an empty result can be written as "none" rather than leaving the
        // field blank.
        StringBuilder changed = new StringBuilder();
        changed(changed, TremorConfig.COMMON_SPEC.getValues(), "");
        out.append("settings not at their default: ")
                .append(changed.length() == 0 ? "none" : changed).append('\n');
        out.append("## probe (server)\n");
        for (String line : DebugProbe.lines(player)) out.append(line).append('\n');
        // This picks the same tremor as the probe lines above. It is the chosen instance when that
        // still has an entity, otherwise the nearest to the player, or null when the dimension
        // holds none.
        TremorRuntime runtime = DebugProbe.tremor(level, player, player.getX(), player.getY(),
                player.getZ());
        TremorEntity entity = runtime == null ? null : runtime.entity();
        // With no tremor entity the tremor section is left out entirely, and only the probe lines
        // speak to its absence.
        if (entity != null) {
            Crawler crawler = entity.crawler();
            BumpParams shape = entity.params().bumpParams();
            out.append(String.format(Locale.ROOT, "## tremor #%d (server)%n", entity.instance()));
            out.append("position ").append(vec(crawler.position()))
                    .append(", normal ").append(vec(crawler.normal()))
                    .append(", forward ").append(vec(crawler.forward())).append('\n');
            out.append(String.format(Locale.ROOT,
                    "speed %.3f b/s, velocity %s, amplitude now %.3f, braking %b, arrived %b, absorbed %b%n",
                    crawler.speed(), vec(crawler.velocity()), crawler.amplitude(),
                    crawler.braking(), crawler.arrived(), entity.absorbed()));
            out.append(String.format(Locale.ROOT,
                    "shape: amplitude %.3f, sigma front %.3f back %.3f side %.3f, trail lag %.3f sigma %.3f depth %.3f, jitter %.3f%n",
                    shape.amplitude(), shape.sigmaFront(), shape.sigmaBack(), shape.sigmaSide(),
                    shape.trailLag(), shape.trailSigma(), shape.trailDepth(), shape.jitter()));
        }
        return out.toString();
    }

    /** Appends {@code key=value; } for every setting that differs from its default, keys dotted. */
    public static void changed(StringBuilder out, UnmodifiableConfig values, String prefix) {
        for (UnmodifiableConfig.Entry entry : values.entrySet()) {
            // Top-level keys take no prefix, so they carry no leading dot. Nested keys join their
            // parent's path, so a section "a" holding "b" becomes "a.b".
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            Object value = entry.getValue();
            // Sections recurse with their dotted path; entries that are neither a section nor a
            // ConfigValue are passed over.
            if (value instanceof UnmodifiableConfig inner) {
                changed(out, inner, key);
            } else if (value instanceof ModConfigSpec.ConfigValue<?> setting) {
                Object now = setting.get();
                // Objects.equals compares nulls on either side. Each differing value is written
                // through its string form and followed by "; ", so a non-empty list ends with that
                // separator.
                if (!Objects.equals(now, setting.getDefault())) out.append(key).append('=')
                        .append(now).append("; ");
            }
        }
    }

    public static String version(String mod) {
        // "?" stands in when no mod with that id is loaded.
        return ModList.get().getModContainerById(mod)
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
    }

    public static String vec(Vec3 v) {
        // Three decimal places per axis, space-separated, always with a dot as the decimal mark.
        return String.format(Locale.ROOT, "%.3f %.3f %.3f", v.x(), v.y(), v.z());
    }
}
