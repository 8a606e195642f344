// Stand-in for NeoForge's FMLClientSetupEvent: the client setup stage (mod bus); its queued work runs right after.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    /** Queues the task; the future completes once the loader has run it. */
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            task.run();
            done.complete(null);
        });
        return done;
    }

    /** Runs what the listeners queued, in order, as the loader does after the event. */
    public void runQueuedWork() {
        List<Runnable> queued = new ArrayList<>(work);
        work.clear();
        for (Runnable r : queued) {
            r.run();
        }
    }
}
