// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, game mode and permission level.
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;
    private net.minecraft.core.BlockPos respawnPosition;
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> respawnDimension =
            net.minecraft.world.level.Level.OVERWORLD;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), 0, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** Set when a client moves this player (the client's own player reports where it went), so the server does not move it too. */
    public boolean movedByClient;

    @Override
    public void aiStep() {
        if (!movedByClient) {
            super.aiStep();
        }
    }

    /** A death that went through is told to every player, in the damage source's words. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        boolean was = dead;
        super.die(source);
        // This stub broadcasts every new death message, unlike Minecraft, which checks the
        // showDeathMessages game rule first and also respects team visibility.
        if (dead && !was) {
            server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
        }
    }

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    /** A player its client moves lands as the client tells (it reports its falls). */
    @Override
    protected void checkFallDamage() {
        if (!movedByClient) {
            super.checkFallDamage();
        }
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        this.disconnected = true;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new net.minecraft.network.protocol.game.ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        teleportTo(to, x, y, z, Set.of(), yRot, xRot);
    }

    @Override
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<?> relative, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        boolean ok = super.teleportTo(to, x, y, z, relative, yRot, xRot);
        if (from != to) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(),
                            to.dimension()));
        }
        return ok;
    }

    /** Adds the level the player is in, which the player list puts it back into. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
    }

    /**
     * This stub's body is empty, unlike Minecraft, whose ServerPlayer sends its connection a
     * ClientboundPlayerAbilitiesPacket so the client learns the changed abilities.
     */
    @Override
    public void onUpdateAbilities() {
    }

    public net.minecraft.core.BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getRespawnDimension() {
        return respawnDimension;
    }
}
