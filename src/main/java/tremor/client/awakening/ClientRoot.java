package tremor.client.awakening;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.awakening.Root;

/**
 * This client's side of a root or a grip ({@link Root}). The server slows the player through one
 * movement-speed modifier, {@link Root#ID}; here that slowdown is taken back out of the field of
 * view, so a held player's view does not narrow. A root (the whole speed taken) also holds the keys
 * and keeps the player on the spot between the server's corrections, so the view does not jerk.
 */
public final class ClientRoot {

    /** How far the player may drift from the spot before being put back, as on the server. */
    private static final double DRIFT = 0.05;

    /** Where the root holds the player; null while not rooted. */
    private static net.minecraft.world.phys.Vec3 spot;

    /** The player the spot was taken for: a new one (another level, a respawn) takes its own. */
    private static LocalPlayer holder;

    private ClientRoot() {}

    /** Last of all listeners: the factor of the root's slowdown is swapped for the free one. */
    public static void onComputeFovModifier(ComputeFovModifierEvent event) {
        Player player = event.getPlayer();
        if (!(player instanceof LocalPlayer)) return;
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null || speed.getModifier(Root.ID) == null) return;
        double rooted = speed.getValue();
        double free = free(speed);
        double walking = player.getAbilities().getWalkingSpeed();
        double unrooted = RootFov.unrooted(event.getFovModifier(), rooted, free, walking);
        double scale = Minecraft.getInstance().options.fovEffectScale().get();
        event.setNewFovModifier((float) RootFov.corrected(event.getNewFovModifier(), scale,
                event.getFovModifier(), unrooted));
    }

    /** While rooted, no key moves or lifts the player. */
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || !rooted(player)) return;
        Input input = event.getInput();
        input.forwardImpulse = 0;
        input.leftImpulse = 0;
        input.up = input.down = input.left = input.right = false;
        input.jumping = false;
    }

    /** The spot is taken when the root takes hold, and let go with it. */
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) return;
        if (!rooted(player)) {
            spot = null;
        } else if (spot == null || holder != player) {
            spot = player.position();
            holder = player;
        }
    }

    /** A rooted player pushed off the spot is put back; only a fall onto it is let be. */
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || spot == null || !rooted(player)) return;
        player.setSprinting(false);
        if (Math.hypot(player.getX() - spot.x, player.getZ() - spot.z) > DRIFT || player.getY() > spot.y + DRIFT) {
            player.setPos(spot.x, Math.min(player.getY(), spot.y), spot.z);
        }
        player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
    }

    /** Rooted: the modifier takes all of the speed (a grip only takes a share). */
    private static boolean rooted(Player player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeModifier root = speed == null ? null : speed.getModifier(Root.ID);
        return root != null && root.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                && root.amount() <= -1.0;
    }

    /** The speed the player would have without the root's modifier. */
    private static double free(AttributeInstance speed) {
        double add = 0;
        double addMultipliedBase = 0;
        double multipliedTotal = 1;
        for (AttributeModifier modifier : speed.getModifiers()) {
            if (modifier.id().equals(Root.ID)) continue;
            switch (modifier.operation()) {
                case ADD_VALUE -> add += modifier.amount();
                case ADD_MULTIPLIED_BASE -> addMultipliedBase += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> multipliedTotal *= 1 + modifier.amount();
            }
        }
        double value = RootFov.attributeValue(speed.getBaseValue(), add, addMultipliedBase, multipliedTotal);
        return speed.getAttribute().value().sanitizeValue(value);
    }
}
