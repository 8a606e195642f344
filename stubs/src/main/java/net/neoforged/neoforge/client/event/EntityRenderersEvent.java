// Stand-in for NeoForge's EntityRenderersEvent: mod bus; RegisterRenderers keeps the renderer providers by type in EntityRenderersEvent.RegisterRenderers.ENTITY_RENDERERS and BLOCK_ENTITY_RENDERERS for the launcher.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        /** Entity renderer providers by entity type, as last registered; a new event starts it empty. */
        public static final Map<EntityType<?>, EntityRendererProvider<?>> ENTITY_RENDERERS = new LinkedHashMap<>();
        /** Block entity renderer providers by block entity type, as last registered; a new event starts it empty. */
        public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> BLOCK_ENTITY_RENDERERS =
                new LinkedHashMap<>();

        public RegisterRenderers() {
            ENTITY_RENDERERS.clear();
            BLOCK_ENTITY_RENDERERS.clear();
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                                                             EntityRendererProvider<T> provider) {
            ENTITY_RENDERERS.put(entityType, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType,
                                                                       BlockEntityRendererProvider<T> provider) {
            BLOCK_ENTITY_RENDERERS.put(blockEntityType, provider);
        }
    }
}
