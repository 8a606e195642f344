package tremor.hollow;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.config.TremorConfig;
import tremor.hollow.level.HollowLevels;

/**
 * Digging in the hollow: slower than anywhere else, never through a block an event holds or a heart
 * a grip holds, and heard - every few ticks of it is a loud act. A block is not set where it would
 * shut the player off from the ways: the lifeline back to them is kept open.
 */
public final class HollowDigging {

    /** Ticks between two loud acts while digging goes on. */
    static final int DIG_TICKS = 4;
    /** Ticks between two lifelines worked out. */
    static final int LIFELINE_TICKS = 20;

    /** Per player: the block dug last and when, when that was last heard, and the lifeline now. */
    private static final class Digging {
        BlockPos pos;
        long at = Long.MIN_VALUE;
        long heard = Long.MIN_VALUE;
        Set<Long> lifeline = Set.of();
    }

    private static final Map<UUID, Digging> DIGGING = new HashMap<>();

    private HollowDigging() {}

    private static boolean bound(Player player) {
        return HollowDimension.is(player.level()) && !player.isCreative() && !player.isSpectator();
    }

    /** Digging there goes at the configured share of its speed; what an event holds does not give at all. */
    public static void onBreakSpeed(PlayerEvent.BreakSpeed dig) {
        Player player = dig.getEntity();
        BlockPos pos = dig.getPosition().orElse(null);
        if (!bound(player) || pos == null) {
            return;
        }
        dig.setNewSpeed(dig.getNewSpeed() * TremorConfig.COMMON.hollow.level.digFactor.get().floatValue());
        if (!(player instanceof ServerPlayer server)) {
            return;
        }
        HollowEvent event = HollowManager.at(player.level(), pos);
        if (event != null && HollowLevels.held(event, pos)) {
            dig.setNewSpeed(0f);
            return;
        }
        Digging digging = DIGGING.computeIfAbsent(server.getUUID(), k -> new Digging());
        digging.pos = pos.immutable();
        digging.at = player.level().getGameTime();
    }

    /** A block that would cut the player's lifeline is not set. */
    public static void onPlace(BlockEvent.EntityPlaceEvent place) {
        if (!(place.getEntity() instanceof ServerPlayer player) || !bound(player) || HollowManager.event(player) == null) {
            return;
        }
        Digging digging = DIGGING.get(player.getUUID());
        if (digging != null && digging.lifeline != null && digging.lifeline.contains(place.getPos().asLong())) {
            place.setCanceled(true);
            // The client already shows the item as used.
            player.containerMenu.sendAllDataToRemote();
        }
    }

    /** Hears the digging going on, and works out the lifeline now and then. */
    public static void onPlayerTick(PlayerTickEvent.Post tick) {
        if (!(tick.getEntity() instanceof ServerPlayer player) || !bound(player)) {
            return;
        }
        HollowEvent event = HollowManager.event(player);
        if (event == null || !event.running()) {
            return;
        }
        long now = player.level().getGameTime();
        Digging digging = DIGGING.computeIfAbsent(player.getUUID(), k -> new Digging());
        // Break speed is asked every tick a block is being dug, so a gap of a tick means it stopped.
        if (digging.pos != null && now - digging.at <= 1 && now - digging.heard >= DIG_TICKS) {
            digging.heard = now;
            HollowLevels.noise(event, Vec3.atCenterOf(digging.pos), HollowLevels.LOUD);
        }
        if (player.tickCount % LIFELINE_TICKS == 0) {
            digging.lifeline = HollowLevels.lifeline(event, player);
        }
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent change) {
        DIGGING.remove(change.getEntity().getUUID());
    }
}
