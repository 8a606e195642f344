// Stand-in for Minecraft's AdvancementProgress: which of an advancement's criteria are met, and when.
package net.minecraft.advancements;

import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria = new HashSet<>();
    private final Map<String, Instant> obtained = new LinkedHashMap<>();

    /** The criteria the advancement asks for; all of them make it done. */
    public void update(Set<String> criteria) {
        this.criteria.clear();
        this.criteria.addAll(criteria);
    }

    public boolean isDone() {
        return !criteria.isEmpty() && obtained.keySet().containsAll(criteria);
    }

    public boolean hasProgress() {
        return !obtained.isEmpty();
    }

    /** Meets a criterion now; false when it was met already or is not asked for. */
    public boolean grantProgress(String criterion) {
        return grantProgress(criterion, Instant.now());
    }

    public boolean grantProgress(String criterion, Instant when) {
        return criteria.contains(criterion) && obtained.putIfAbsent(criterion, when) == null;
    }

    /** Each met criterion with when it was met. */
    public Map<String, Instant> obtained() {
        return obtained;
    }

    public AdvancementProgress copy() {
        AdvancementProgress copy = new AdvancementProgress();
        copy.update(criteria);
        copy.obtained.putAll(obtained);
        return copy;
    }
}
