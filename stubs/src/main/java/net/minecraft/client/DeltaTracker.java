// Stand-in for Minecraft's DeltaTracker: how far a frame is into the current tick; the launcher's timer is advanced one whole tick per frame, so the partial tick it gives is the one the launcher sets (1 by default: "now").
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0F);
    DeltaTracker ONE = new DefaultValue(1F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A tracker that always answers the same value. */
    class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) {
            this.value = value;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return value;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return value;
        }
    }

    /** The client's timer: ticks elapsed since the last frame, and the partial tick while the game is not paused. */
    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick = 1F;
        private float pausedPartialTick;
        private boolean paused;

        /** Records one frame: how many ticks passed since the last one and where in the tick the frame falls. */
        public void advance(float ticks, float partial, boolean paused) {
            this.deltaTicks = ticks;
            if (paused && !this.paused) {
                pausedPartialTick = partialTick;
            }
            this.paused = paused;
            this.partialTick = partial;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            if (!runsNormally) {
                return 1F;
            }
            return paused ? pausedPartialTick : partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return deltaTicks;
        }
    }
}
