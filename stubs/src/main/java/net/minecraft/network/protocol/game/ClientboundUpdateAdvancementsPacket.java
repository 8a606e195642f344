// Stand-in for Minecraft's ClientboundUpdateAdvancementsPacket: the advancements a client may now see, and its progress on them.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundUpdateAdvancementsPacket(boolean reset, Collection<AdvancementHolder> added,
        Map<ResourceLocation, AdvancementProgress> progress) implements Packet<ClientGamePacketListener> {
}
