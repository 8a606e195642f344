package tremor.client.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterNamedRenderTypesEvent;

/**
 * The named render type "tremor:lens", for block models that are seen through like a lens: drawn
 * with the translucent blocks in the world and with the translucent sheet when held.
 */
public final class LensType {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tremor", "lens");

    private LensType() {}

    public static void onRegisterNamedRenderTypes(RegisterNamedRenderTypesEvent event) {
        event.register(ID, RenderType.translucent(), Sheets.translucentCullBlockSheet());
    }
}
