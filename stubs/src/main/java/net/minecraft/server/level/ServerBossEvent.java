// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to a set of players.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    /** Shows the bar to the player: its client is sent the bar (and reads its name and progress from it). */
    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) {
            player.connection.send(net.minecraft.network.protocol.game.ClientboundBossEventPacket.createAddPacket(this));
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) {
            player.connection.send(net.minecraft.network.protocol.game.ClientboundBossEventPacket.createRemovePacket(getId()));
        }
    }

    public void removeAllPlayers() {
        for (ServerPlayer p : java.util.List.copyOf(players)) {
            removePlayer(p);
        }
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }
}
