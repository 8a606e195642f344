package tremor.awakening;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Holds a player where the ground took them. A root pins them to one spot: no walking, no
 * jumping, and every drift put back. A grip only slows them, so they can still struggle out.
 *
 * <p>Both slow the player through one movement-speed modifier, {@link #ID}; the client takes
 * it back out of the field of view, so a held player's view does not narrow.
 */
public final class Root {

	/** The modifier a root or a grip puts on the player's movement speed and jump. */
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tremor", "root");

	/** A root takes all of the speed (multiplied into the total: nothing is left). */
	static final double ROOTED = -1.0;

	/** A grip takes this share of it. */
	static final double GRIPPED = -0.6;

	/** How far a rooted player may drift from the spot before they are put back. */
	static final double DRIFT = 0.05;

	private ServerPlayer player;
	private double x;
	private double y;
	private double z;

	/** Root the player where they stand now. */
	public void start(ServerPlayer player) {
		this.player = player;
		x = player.getX();
		y = player.getY();
		z = player.getZ();
		slow(player, ROOTED, true);
		stop(player);
	}

	/** Keep the rooted player on their spot; called every tick. Does nothing before start. */
	public void hold(ServerPlayer player) {
		if (this.player == null) {
			return;
		}
		// A player object that changed (a respawn) is rooted afresh where it stands.
		if (player != this.player) {
			release();
			start(player);
			return;
		}
		slow(player, ROOTED, true);
		if (player.getAbilities().flying) {
			player.getAbilities().flying = false;
			player.onUpdateAbilities();
		}
		// Sideways drift and any rise are put back; falling onto the spot is let be.
		if (Math.hypot(player.getX() - x, player.getZ() - z) > DRIFT || player.getY() > y + DRIFT) {
			player.teleportTo(x, Math.min(player.getY(), y), z);
		}
		stop(player);
		player.resetFallDistance();
	}

	/** Let go of the rooted player. Releasing twice, or before start, does nothing. */
	public void release() {
		if (player == null) {
			return;
		}
		slow(player, 0, false);
		player = null;
	}

	/** Grip a player (on) or let go of them (off); applied every tick while it holds. */
	public static void grip(ServerPlayer player, boolean on) {
		slow(player, GRIPPED, on);
	}

	/** Put the modifier on with this amount, or take it off. */
	private static void slow(ServerPlayer player, double amount, boolean on) {
		AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
		AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
		if (!on) {
			speed.removeModifier(ID);
			jump.removeModifier(ID);
			return;
		}
		// A root replaces a grip; a grip leaves a root as it is.
		AttributeModifier current = speed.getModifier(ID);
		if (current == null || amount < current.amount()) {
			speed.removeModifier(ID);
			speed.addTransientModifier(new AttributeModifier(ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		// Only a root takes the jump.
		if (amount == ROOTED && !jump.hasModifier(ID)) {
			jump.addTransientModifier(new AttributeModifier(ID, ROOTED, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
	}

	/** No motion but the fall. */
	private static void stop(ServerPlayer player) {
		player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
		player.hurtMarked = true;
	}
}
