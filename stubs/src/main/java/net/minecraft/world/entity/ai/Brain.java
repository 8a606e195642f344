// Stand-in for Minecraft's Brain: a mob's memories by kind.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
    }
}
