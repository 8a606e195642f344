/*
 * Keeps one light block at the eye position of each living player who is in the hollow dimension
 * and not in creative or spectator mode, and moves it as the player moves. LIGHTS holds each
 * player's last placed position. On every second tick the handler places the new block, records
 * it, and only then clears the old one. Leaving the hollow dimension or logging out removes both
 * the entry and the block, while server stop only empties the map.
 */
package tremor.hollow;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.config.TremorConfig;

public final class HollowLight {
    private static final int INTERVAL = 2;
    /**
     * Flag 2 sends the change to clients and 16 skips neighbour shape updates; without flag 1,
     * neighbours are not notified either.
     */
    private static final int FLAGS = 2 | 16;

    private static final Map<UUID, BlockPos> LIGHTS = new HashMap<>();

    private HollowLight() {}

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player entity = event.getEntity();
        if (!(entity instanceof ServerPlayer player)) return;
        if (player.tickCount % INTERVAL != 0) return;

        int level = TremorConfig.COMMON.hollow.playerLight.get();
        boolean wanted = level > 0
                && HollowDimension.is(player.level())
                && !player.isCreative()
                && !player.isSpectator()
                && player.isAlive();

        BlockPos previous = LIGHTS.get(player.getUUID());
        BlockPos spot = wanted ? BlockPos.containing(player.getEyePosition()) : null;
        // If the eye spot is neither air nor this player's own light, no new light goes there;
        // when an earlier light exists, wanted stays true so that light is left in place rather
        // than put out.
        if (spot != null && !writable(player.level().getBlockState(spot), spot.equals(previous))) {
            spot = null;
            wanted = previous != null;
        }

        if (!wanted) {
            putOut(player);
            return;
        }

        ServerLevel hollow = player.serverLevel();
        // LightBlock.LEVEL only allows 0 to 15, so a larger config value is capped.
        BlockState want = Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, Math.min(15, level));

        if (spot == null) return;
        // The same spot already in the wanted state needs nothing, so the block isn't re-sent each
        // time; a changed config level still rewrites it.
        if (spot.equals(previous) && hollow.getBlockState(spot).equals(want)) return;

        hollow.setBlock(spot, want, FLAGS);
        LIGHTS.put(player.getUUID(), spot);
        // The old light is removed only after the new one is placed, and not at all when the
        // player stayed on the same spot.
        if (previous != null && !previous.equals(spot)) clear(hollow, previous);
    }

    private static boolean writable(BlockState there, boolean own) {
        // Air is always writable, but an existing light block only at this player's previous spot,
        // so another player's light is never taken over.
        return there.isAir() || (own && there.is(Blocks.LIGHT));
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getFrom() != HollowDimension.KEY) return;
        BlockPos left = LIGHTS.remove(player.getUUID());
        ServerLevel hollow = player.server.getLevel(HollowDimension.KEY);
        if (left != null && hollow != null) clear(hollow, left);
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) putOut(player);
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // Only forgets the positions; placed blocks are not removed here.
        LIGHTS.clear();
    }

    private static void putOut(ServerPlayer player) {
        BlockPos gone = LIGHTS.remove(player.getUUID());
        MinecraftServer server = player.server;
        ServerLevel hollow = server.getLevel(HollowDimension.KEY);
        if (gone != null && hollow != null) clear(hollow, gone);
    }

    private static void clear(ServerLevel level, BlockPos pos) {
        // Checking isLoaded avoids loading a chunk just to clear it, and the light check leaves
        // alone whatever has since replaced the block.
        if (level.isLoaded(pos) && level.getBlockState(pos).is(Blocks.LIGHT)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
        }
    }
}
