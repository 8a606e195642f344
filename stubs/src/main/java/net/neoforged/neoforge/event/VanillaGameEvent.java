// Stand-in for NeoForge's VanillaGameEvent: a vanilla game event (a vibration) as it happens; cancelling stops it.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class VanillaGameEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Holder<GameEvent> vanillaEvent;
    private final Vec3 position;
    private final GameEvent.Context context;

    public VanillaGameEvent(Level level, Holder<GameEvent> vanillaEvent, Vec3 position, GameEvent.Context context) {
        this.level = level;
        this.vanillaEvent = vanillaEvent;
        this.position = position;
        this.context = context;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * NeoForge also exposes the context itself through getContext; this stub only offers the cause
     * taken from it.
     */
    public Entity getCause() {
        return context.sourceEntity();
    }

    public Holder<GameEvent> getVanillaEvent() {
        return vanillaEvent;
    }

    public Vec3 getEventPosition() {
        return position;
    }
}
