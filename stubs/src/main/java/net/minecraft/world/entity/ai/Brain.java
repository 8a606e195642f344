// Stand-in for Minecraft's Brain: a mob's memories by kind.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        memories.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
    }
}
