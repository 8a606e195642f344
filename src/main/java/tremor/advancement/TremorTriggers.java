/*
 * Registers thirteen advancement triggers under the tremor namespace through one deferred register
 * and lets game code credit them to players. The holders resolve only after register has attached
 * the register to the mod event bus. Until then, fire cannot be used.
 */
package tremor.advancement;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Player triggers for the mod's advancement moments, registered under the {@code tremor} namespace so an
 * advancement can use them as {@code "trigger": "tremor:<name>"}.
 */
public final class TremorTriggers {

    /**
     * This must stay declared above the holder fields, because static fields initialize in order
     * and each moment call registers through it.
     */
    private static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "tremor");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> TREMOR_NEAR = moment("tremor_near");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> AWAKENING = moment("awakening");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> RITUAL = moment("ritual");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> LAIR = moment("lair");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> RAID = moment("raid");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> TENTACLE = moment("tentacle");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> ESCAPE = moment("escape");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> OUT = moment("out");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> TRAP = moment("trap");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> CAUGHT = moment("caught");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> WASTELAND = moment("wasteland");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> DEPTH = moment("depth");

    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> SHORE = moment("shore");

    private TremorTriggers() {

    }

    /**
     * The name becomes the path of tremor:<name>. The returned holder stays unbound until the
     * registry event runs, so it is safe to keep in a static field but not to dereference early.
     */
    private static DeferredHolder<CriterionTrigger<?>, PlayerTrigger> moment(String name) {
        return TRIGGERS.register(name, PlayerTrigger::new);
    }

    public static void register(IEventBus modBus) {
        // Call this once while the mod is being constructed; registering the register on the bus
        // is what later fills every holder above.
        TRIGGERS.register(modBus);
    }

    /**
     * Fire one of the moments, or nothing at all when there is no one to credit it to. Fake players never
     * count.
     */
    public static void fire(DeferredHolder<CriterionTrigger<?>, PlayerTrigger> moment, ServerPlayer player) {
        // FakePlayer extends ServerPlayer, so the null check alone would still let automated
        // actors earn advancements.
        if (player == null || player instanceof FakePlayer) {
            return;
        }

        // The vanilla PlayerTrigger grants the criterion to every advancement of this player that
        // listens for it.
        moment.get().trigger(player);
    }
}
