// Stand-in for NeoForge's LevelEvent: a level loaded or unloaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final LevelAccessor level;

    protected LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }

    /** The mobs that may spawn at a place; cancelling spawns none. */
    public static class PotentialSpawns extends LevelEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.core.BlockPos pos;

        public PotentialSpawns(LevelAccessor level, net.minecraft.core.BlockPos pos) {
            super(level);
            this.pos = pos;
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }
}
