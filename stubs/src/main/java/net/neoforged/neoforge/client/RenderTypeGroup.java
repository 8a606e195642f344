// Stand-in for NeoForge's RenderTypeGroup: the block, entity and fabulous-entity render types registered under one name.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public record RenderTypeGroup(RenderType block, RenderType entity, RenderType entityFabulous) {
}
