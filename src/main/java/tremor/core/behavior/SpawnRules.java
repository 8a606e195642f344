package tremor.core.behavior;

/**
 * Whether tremors may be about at all in a level.
 */
public final class SpawnRules {
    private SpawnRules() {
    }

    /**
     * Whether no tremor may be about: on Peaceful, unless the config allows them there.
     */
    public static boolean none(boolean peaceful, boolean allowPeaceful) {
        return peaceful && !allowPeaceful;
    }
}
