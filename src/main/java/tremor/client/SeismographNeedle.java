package tremor.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import tremor.block.TremorBlocks;
import tremor.client.lair.WorldLairClient;

/**
 * The geophone's needle: it points to the nearest lair this client has been told of, like a
 * compass. The item property {@code tremor:needle} is the needle's turn from straight ahead of its
 * holder, clockwise, from 0 to 1; with no lair in reach, or when nobody holds it, it rests at 0.
 */
public final class SeismographNeedle {

    /** Lairs farther than this are not felt, in blocks. */
    static final double REACH = 256;

    private SeismographNeedle() {}

    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> ItemProperties.register(TremorBlocks.GEOPHONE_ITEM.get(),
                ResourceLocation.fromNamespaceAndPath("tremor", "needle"),
                (stack, level, entity, seed) -> needle(level, entity)));
    }

    static float needle(ClientLevel level, LivingEntity holder) {
        if (holder == null) return 0;
        ClientLevel in = level != null ? level : holder.level() instanceof ClientLevel own ? own : null;
        if (in == null) return 0;
        double[] lair = WorldLairClient.nearestLair(in, holder.getX(), holder.getZ(), REACH);
        if (lair == null) return 0;
        // Turns measured like atan2 over (z, x): yaw 0 faces +z, a quarter turn.
        double toLair = Math.atan2(lair[1] - holder.getZ(), lair[0] - holder.getX()) / (2 * Math.PI);
        double facing = holder.getYRot() / 360.0 + 0.25;
        double turn = toLair - facing;
        return (float) (turn - Math.floor(turn));
    }
}
