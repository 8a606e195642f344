// Stand-in for NeoForge's ChunkEvent: a chunk loaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(LevelChunk chunk) {
        super(chunk.getLevel());
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /**
     * NeoForge also posts ChunkEvent.Unload, but this stub defines only Load.
     */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(LevelChunk chunk, boolean newChunk) {
            super(chunk);
            this.newChunk = newChunk;
        }

        public boolean isNewChunk() {
            return newChunk;
        }
    }
}
