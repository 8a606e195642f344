// Stand-in for NeoForge's FMLCommonSetupEvent: the common setup stage; its queued work runs right after.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        work.add(task);
        return CompletableFuture.completedFuture(null);
    }

    /** Runs what the listeners queued, as the loader does after the event. */
    public void runQueuedWork() {
        for (Runnable r : work) {
            r.run();
        }
        work.clear();
    }
}
