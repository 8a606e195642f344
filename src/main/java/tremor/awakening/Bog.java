package tremor.awakening;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.core.math.Vec3;
import tremor.network.TremorBellyStainPayload;
import tremor.sound.TremorSounds;
import tremor.sound.TrialCues;

/**
 * A mouth that takes hold of one player where they stand and pulls them down into a {@link Quicksand},
 * letting go when they get far enough from where it took hold or when it is closed.
 */
public final class Bog {

    /** Depth the hold grows to on its own. */
    static final double HOLD_DEPTH = 0.58;

    /** How much the hold depth grows each tick. */
    static final double HOLD_RATE = 0.035;

    /** The deepest it can take you, reached when fully pushed under. */
    static final double UNDER_DEPTH = 1.9;

    /** Horizontal distance from the hold point at which it lets go. */
    static final double OUT = 1.3;

    /** Height above the hold point at which it lets go. */
    static final double OUT_UP = 0.7;

    /** Depth below the hold point at which it lets go. */
    static final double OUT_DOWN = 3.2;

    /** How long the stain takes to recede on the client. */
    static final int RECEDE_TICKS = 50;

    /** Range within which players are sent the stain. */
    static final double TOLD = 96.0;

    /** Stain ids count down from -1, one per mouth. */
    private static int nextStain = -1;

    private final ServerLevel level;

    private Vec3 at;

    /**
     * Only the player's level is kept; the hold point is chosen later, in tick, once the player is
     * grounded.
     */
    public static Bog open(ServerPlayer wasTaken) {
        return new Bog(wasTaken.serverLevel());
    }

    private Bog(ServerLevel where) {
        level = where;
    }

    /**
     * Render a mouth here without taking anyone: only the stain is sent, with no grip and no mud.
     */
    public static Bog show(ServerLevel where, net.minecraft.world.phys.Vec3 place) {
        // A shown mouth has a position but no mud, so tick never holds anyone and closing it only
        // sends the receding stain.
        Bog bog = new Bog(where);

        bog.at = new tremor.core.math.Vec3(place.x, place.y, place.z);
        bog.stain = nextStain--;
        bog.stainStart = where.getGameTime();
        // Not receding yet.
        bog.tell(-1L);

        return bog;
    }

    public net.minecraft.world.phys.Vec3 at() {
        // Returns a new vanilla Vec3 each call, or null once it has let go.
        return at == null ? null : new net.minecraft.world.phys.Vec3(at.x(), at.y(), at.z());
    }

    private Quicksand mud;

    private int stain;

    private long stainStart;

    /** How deep it currently holds the player; it only ever grows. */
    private double depth;

    /** One caught player, each tick; {@code swim} is how far (0 to 1) to push them under. */
    public void tick(ServerPlayer player, double swim) {
        // Applied on every tick, not once; close() releases it with false.
        Root.grip(player, true);

        // While it holds you there is no flying, gliding or riding away, and no fall damage.
        if (player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }
        if (player.isPassenger()) {
            player.stopRiding();
        }
        player.resetFallDistance();

        // Read before any let-go below, so it reflects the mud from the previous tick.
        boolean onshore = mud != null && mud.owns(player.blockPosition());

        // Checked before taking hold, so a player who is let go while standing on ground is taken
        // again at the new spot in the same tick.
        if (at != null) {
            double outward = Math.hypot(player.getX() - at.x(), player.getZ() - at.z());
            double climb = player.getY() - at.y();

            // Far enough from where it took hold, sideways, up or down, and it lets go.
            if (outward > OUT || climb > OUT_UP || climb < -OUT_DOWN) {
                Tremor.LOGGER.info("Bog: {} is {} blocks from where it held; it lets go there", name(player),
                        String.format(Locale.ROOT, "%.1f", Math.max(outward, Math.abs(climb))));
                letGo();
            }
        }

        // It takes hold once the player is on the ground or inside its mud.
        if (at == null && (player.onGround() || onshore)) {
            at = new Vec3(player.getX(), player.getY(), player.getZ());
            mud = new Quicksand(level, at, 0);

            mud.quiet = true;

            // Each new hold starts shallow again and gets a fresh stain id, so the old stain can
            // recede on its own.
            depth = 0;
            // The ids are negative and never reused within a run; they are shared with show().
            stain = nextStain--;
            stainStart = level.getGameTime();
            tell(-1L);

            level.playSound(null, at.x(), at.y(), at.z(), TremorSounds.PULL.get(), SoundSource.HOSTILE, 1.6F, 0.7F);
            TrialCues.grip(level, at.x(), at.y(), at.z());
            Tremor.LOGGER.info("Bog: it holds {} at {} {} {}", name(player),
                    (int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()));
        }

        if (mud != null) {
            // The hold depth grows at its rate up to HOLD_DEPTH; being pushed under adds up to the rest of
            // the way to UNDER_DEPTH. It never gets shallower.
            depth = Math.max(depth,
                    Math.min(depth + HOLD_RATE, HOLD_DEPTH) + (UNDER_DEPTH - HOLD_DEPTH) * Math.max(0, Math.min(1, swim)));

            mud.hold(player, depth);
        }
    }

    /** It lets go of the player and of the place. */
    public void close(ServerPlayer onlyPlayer) {
        // A null player only releases the place.
        if (onlyPlayer != null) {
            Root.grip(onlyPlayer, false);
        }

        letGo();
    }

    private void letGo() {
        if (at == null) {
            return;
        }

        // Tell the clients the stain starts receding now, while the position is still known.
        tell(level.getGameTime());

        if (mud != null) {
            mud.close();
        }
        mud = null;
        at = null;
    }

    /** Send the stain to nearby players; a recede start of -1 means it is not receding. */
    private void tell(long recedeStart) {
        // Every player within TOLD blocks of the hold point gets the same stain id, start tick and
        // recede start.
        PacketDistributor.sendToPlayersNear(level, null, at.x(), at.y(), at.z(), TOLD,
                new TremorBellyStainPayload(stain, at.x(), at.y(), at.z(), stainStart, recedeStart, RECEDE_TICKS, 0.0F));
    }

    /** The player's profile name, for the log. */
    private static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }
}
