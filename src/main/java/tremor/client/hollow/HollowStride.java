package tremor.client.hollow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.hollow.HollowDimension;

/**
 * The local player's stride in a running hollow. The hollow is walked, not run: sprinting stops
 * here at once, as the server stops it, and the sprint key is let go before the player's own tick
 * reads it, so the client never runs ahead of it. And a player the
 * floor has started to take wades: steps and jumps lose what the floor holds.
 */
public final class HollowStride {

    /** How much of a step a full sink takes away. */
    static final double WADE = 0.7;
    /** How much of a jump a full sink takes away. */
    static final double JUMP_HELD = 0.9;

    private HollowStride() {}

    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (event.getEntity() instanceof LocalPlayer player && walked(player)) {
            Minecraft.getInstance().options.keySprint.setDown(false);
            player.setSprinting(false);
        }
    }

    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || !walked(player)) return;
        double held = held();
        if (held <= 0) return;
        Vec3 v = player.getDeltaMovement();
        double keep = 1 - WADE * held;
        player.setDeltaMovement(v.x * keep, v.y, v.z * keep);
    }

    public static void onJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || !walked(player)) return;
        double held = held();
        if (held <= 0) return;
        Vec3 v = player.getDeltaMovement();
        // Only the rise is held back; a jump under way is left alone.
        if (v.y > 0) player.setDeltaMovement(v.x, v.y * (1 - JUMP_HELD * held), v.z);
    }

    /** Whether the player is in a running hollow and bound by its rules. */
    private static boolean walked(Player player) {
        return ClientHollow.state() != null && HollowDimension.is(player.level())
                && !player.isCreative() && !player.isSpectator();
    }

    /** How much the floor holds the player, 0 to 1. */
    private static double held() {
        return Math.max(0, Math.min(1, HollowSink.now()));
    }
}
