package tremor.hollow;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The hollow is walked, not run: no sprinting while a hollow runs with its player in it. */
public final class SprintLock {

    private SprintLock() {}

    public static void onPlayerTick(PlayerTickEvent.Pre tick) {
        if (tick.getEntity() instanceof ServerPlayer player && player.isSprinting()
                && !player.isCreative() && !player.isSpectator() && HollowDimension.is(player.level())) {
            HollowEvent event = HollowManager.event(player);
            if (event != null && event.running()) {
                player.setSprinting(false);
            }
        }
    }
}
