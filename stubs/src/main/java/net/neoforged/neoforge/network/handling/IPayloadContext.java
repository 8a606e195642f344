// Stand-in for NeoForge's IPayloadContext: who sent a payload, and work for the main thread.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
