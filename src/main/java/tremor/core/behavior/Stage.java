package tremor.core.behavior;

/**
 * A tendril's stage, in order of escalation; predicates compare stages by this order.
 */
public enum Stage {
    /**
     * Declaration order is the escalation order; Summon.Clock compares ordinals, so reordering
     * shifts which stages call.
     */
    DORMANT,
    ALERT,
    HUNTING,
    AWAKENING
}
