// Stand-in for NeoForge's ModelEvent: mod bus; RegisterAdditional keeps the extra models to load in ModelEvent.RegisterAdditional.MODELS, and BakingCompleted says the models were (re)baked.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {
    }

    /** Models no block state names, to be loaded and baked too. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        /** What the last posted event registered, in order; a new event starts it empty. */
        public static final Set<ModelResourceLocation> MODELS = new LinkedHashSet<>();

        public RegisterAdditional() {
            MODELS.clear();
        }

        public void register(ModelResourceLocation model) {
            MODELS.add(model);
        }
    }

    /** The model manager finished baking. */
    public static class BakingCompleted extends ModelEvent implements IModBusEvent {
        public BakingCompleted() {
        }
    }
}
