// Stand-in for Minecraft's ClientPacketListener: the client's end of the in-process connection: commands, chat and actions to the server's player, its packets (chat, entities, bars, sounds, particles) to the client.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final ClientAdvancements advancements = new ClientAdvancements();
    private ServerPlayer serverPlayer;
    private ClientLevel level;
    /** Entity packets from the level the server's player went to, while the client is still in the one it left. */
    private final java.util.List<Packet<?>> waiting = new java.util.ArrayList<>();

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        this.localGameProfile = serverPlayer.getGameProfile();
    }

    /** The server's player this client plays (replaced when it respawns). */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public void setServerPlayer(ServerPlayer player) {
        this.serverPlayer = player;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    /** The client enters a level: the entity packets its server level sent before the client was there are handled now. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        java.util.List<Packet<?>> early = java.util.List.copyOf(waiting);
        waiting.clear();
        early.forEach(this::handle);
    }

    // ---- to the server ----

    /** A packet for the server, handled there at once. */
    public void send(Packet<?> packet) {
        // Only player actions and carried-item changes reach the server, handed straight to the
        // server player's connection. Every other packet is dropped, and nothing goes out while no
        // server player is set. The game's listener instead writes any packet to its network
        // connection.
        if (serverPlayer == null) {
            return;
        }
        if (packet instanceof ServerboundPlayerActionPacket action) {
            serverPlayer.connection.handlePlayerAction(action);
        } else if (packet instanceof net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket carried) {
            serverPlayer.connection.handleSetCarriedItem(carried);
        }
    }

    /** A command typed in chat (without its slash), run as the player. */
    public void sendCommand(String command) {
        // The command runs at once through the server's command dispatcher with the player as its
        // source. The game sends a chat-command packet instead.
        if (serverPlayer != null) {
            serverPlayer.server.getCommands().performPrefixedCommand(CommandSourceStack.of(serverPlayer), "/" + command);
        }
    }

    // ---- from the server ----

    /** No count: one particle with the given motion; else that many, spread by the distances, at random speeds. */
    private void handleParticles(net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket p) {
        if (level == null) {
            return;
        }
        if (p.count() == 0) {
            double speed = p.maxSpeed();
            level.addParticle(p.particle(), p.overrideLimiter(), p.x(), p.y(), p.z(), speed * p.xDist(), speed * p.yDist(),
                    speed * p.zDist());
            return;
        }
        var random = level.random;
        for (int i = 0; i < p.count(); i++) {
            level.addParticle(p.particle(), p.overrideLimiter(), p.x() + random.nextGaussian() * p.xDist(),
                    p.y() + random.nextGaussian() * p.yDist(), p.z() + random.nextGaussian() * p.zDist(),
                    random.nextGaussian() * p.maxSpeed(), random.nextGaussian() * p.maxSpeed(), random.nextGaussian() * p.maxSpeed());
        }
    }

    /** An entity the server shows: a copy made from its type on the client's level, with its id, uuid, place and motion. */
    private void handleAddEntity(net.minecraft.network.protocol.game.ClientboundAddEntityPacket p) {
        Entity e = level == null ? null : p.type().create(level);
        if (e == null) {
            return;
        }
        e.setId(p.id());
        e.setUUID(p.uuid());
        e.moveTo(p.x(), p.y(), p.z(), p.yRot(), p.xRot());
        e.setDeltaMovement(p.motion());
        level.addEntity(e);
    }

    public void handle(Packet<?> packet) {
        // Each packet is handled at once on the calling thread, while the game moves packet
        // handling onto its main thread. Clientbound packet types with no branch below are
        // ignored, unlike the game's listener, which has a handler for each of them.
        if ((level == null || serverPlayer != null && level.source() != serverPlayer.level())
                && (packet instanceof net.minecraft.network.protocol.game.ClientboundAddEntityPacket
                        || packet instanceof net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket
                        || packet instanceof net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket
                        || packet instanceof net.minecraft.network.protocol.game.ClientboundEntityEventPacket
                        || packet instanceof net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket
                        || packet instanceof ClientboundSetEntityMotionPacket)) {
            waiting.add(packet);
            return;
        }
        if (packet instanceof ClientboundSystemChatPacket chat) {
            if (chat.overlay()) {
                minecraft.gui.setOverlayMessage(chat.content(), false);
            } else {
                minecraft.gui.getChat().addMessage(chat.content());
            }
        } else if (packet instanceof ClientboundSetEntityMotionPacket motion) {
            Entity e = level == null ? null : level.getEntity(motion.id());
            if (e != null) {
                e.setDeltaMovement(motion.motion());
            }
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundAddEntityPacket add) {
            handleAddEntity(add);
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket data) {
            Entity e = level == null ? null : level.getEntity(data.id());
            if (e != null) {
                e.getEntityData().assignValues(data.packedItems());
            }
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket to) {
            Entity e = level == null ? null : level.getEntity(to.id());
            if (e != null && e != minecraft.player) {
                e.lerpTo(to.x(), to.y(), to.z(), to.yRot(), to.xRot(), 3);
                e.setOnGround(to.onGround());
            }
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundEntityEventPacket event) {
            Entity e = level == null ? null : level.getEntity(event.entityId());
            if (e != null) {
                e.handleEntityEvent(event.eventId());
            }
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket removed) {
            if (level != null) {
                removed.entityIds().forEach(id -> level.removeEntity(id, Entity.RemovalReason.DISCARDED));
            }
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket update) {
            advancements.update(update);
        } else if (packet instanceof ClientboundBossEventPacket boss) {
            minecraft.gui.getBossOverlay().update(boss);
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundLevelEventPacket event) {
            if (level != null) {
                level.levelEvent(null, event.getType(), event.getPos(), event.getData());
            }
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket p) {
            handleParticles(p);
        } else if (packet instanceof ClientboundSoundPacket sound) {
            if (level != null) {
                level.playLocalSound(sound.x(), sound.y(), sound.z(), sound.sound(), sound.source(), sound.volume(), sound.pitch(),
                        false);
            }
        }
    }
}
