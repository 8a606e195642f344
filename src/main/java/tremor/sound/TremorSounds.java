/*
 * Declares the mod's sound events as deferred holders, one per name, all going into a single
 * DeferredRegister for the sound event registry. Each holder is created when the class initializes
 * but is bound only after register(modBus) hands the register to the mod bus and the registry
 * event fires. The holders can therefore be stored and passed around early, but resolved only
 * later.
 */
package tremor.sound;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's sound events, each registered as tremor:<name> and listed under that name in
 * assets/tremor/sounds.json. The holders are Holders themselves, so a call that takes a
 * Holder&lt;SoundEvent&gt; can be given one without get().
 */
public final class TremorSounds {

    /**
     * Entries exist only once register(modBus) has run; until then get() on a holder throws.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "tremor");

    /**
     * Static fields initialize in declaration order, so SOUNDS above must stay before these; a
     * holder declared ahead of it would call sound() while SOUNDS is still null.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CRACK = sound("crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRAWLER_CRACKLE = sound("crawler_crackle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRAWLER_CREEP = sound("crawler_creep");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRAWLER_GRIND = sound("crawler_grind");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRAWLER_SINK = sound("crawler_sink");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRAUGHT = sound("draught");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_BURST = sound("grip_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_MEND = sound("grip_mend");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_SPLIT = sound("grip_split");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_TEAR = sound("grip_tear");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = sound("hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> LISTENER_BREATH = sound("listener_breath");
    public static final DeferredHolder<SoundEvent, SoundEvent> LISTENER_PING = sound("listener_ping");
    public static final DeferredHolder<SoundEvent, SoundEvent> LISTENER_RELAY = sound("listener_relay");
    public static final DeferredHolder<SoundEvent, SoundEvent> PULL = sound("pull");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAGE = sound("rage");
    public static final DeferredHolder<SoundEvent, SoundEvent> RELEASE = sound("release");
    public static final DeferredHolder<SoundEvent, SoundEvent> RESONANCE_DAZE = sound("resonance_daze");
    public static final DeferredHolder<SoundEvent, SoundEvent> RESONANCE_DRAW = sound("resonance_draw");
    public static final DeferredHolder<SoundEvent, SoundEvent> RESONANCE_FLIGHT = sound("resonance_flight");
    public static final DeferredHolder<SoundEvent, SoundEvent> RESONANCE_GROUND = sound("resonance_ground");
    public static final DeferredHolder<SoundEvent, SoundEvent> RESONANCE_HIT = sound("resonance_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> RESONANCE_SOAK = sound("resonance_soak");
    public static final DeferredHolder<SoundEvent, SoundEvent> RIPPLE = sound("ripple");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUMBLE = sound("rumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> SIGH = sound("sigh");
    public static final DeferredHolder<SoundEvent, SoundEvent> STRIKE = sound("strike");
    public static final DeferredHolder<SoundEvent, SoundEvent> THUMP = sound("thump");

    /**
     * Only static holders; nothing creates an instance.
     */
    private TremorSounds() {
    }

    /** A sound heard farther the louder it is played, as most of the game's are. */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // The supplier runs only when the registry is filled, not here. It builds the event with
        // the same tremor:<name> location the register gives the entry, so the sounds.json key,
        // the registry id and the event's own location agree. Renaming a field leaves its id
        // alone; changing the string changes it.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("tremor", name)));
    }

    public static void register(IEventBus modBus) {
        // Must run on the mod bus before the registry events fire; calling it also forces the
        // static initializers, which create every holder above.
        SOUNDS.register(modBus);
    }
}
