// Stand-in for NeoForge's RenderHighlightEvent: the outline of the block under the crosshair is about to be drawn; cancelling hides it.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's event, this stub carries no level renderer, pose stack or buffer source and
 * has no getCamera.
 */
public abstract class RenderHighlightEvent extends Event implements ICancellableEvent {
    private final Camera camera;
    private final HitResult target;
    private final DeltaTracker deltaTracker;

    protected RenderHighlightEvent(Camera camera, HitResult target, DeltaTracker deltaTracker) {
        this.camera = camera;
        this.target = target;
        this.deltaTracker = deltaTracker;
    }

    public HitResult getTarget() {
        return target;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public static class Block extends RenderHighlightEvent {
        public Block(Camera camera, BlockHitResult target, DeltaTracker deltaTracker) {
            super(camera, target, deltaTracker);
        }

        @Override
        public BlockHitResult getTarget() {
            return (BlockHitResult) super.getTarget();
        }
    }
}
