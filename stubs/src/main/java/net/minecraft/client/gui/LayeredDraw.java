// Stand-in for Minecraft's LayeredDraw: GUI layers drawn one over the other, bottom first.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public LayeredDraw add(LayeredDraw draw, BooleanSupplier shown) {
        return add((graphics, delta) -> {
            if (shown.getAsBoolean()) {
                draw.render(graphics, delta);
            }
        });
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        graphics.pose().pushPose();
        for (Layer layer : layers) {
            layer.render(graphics, delta);
            graphics.pose().translate(0F, 0F, 200F);
        }
        graphics.pose().popPose();
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
