// Stand-in for Minecraft's DeltaTracker: how far a frame is into the current tick; the launcher's timer is advanced one whole tick per frame, so the partial tick it gives is the one the launcher sets (1 by default: "now").
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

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
