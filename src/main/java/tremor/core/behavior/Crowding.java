package tremor.core.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * When creatures of one species meet, one of them steps aside. The less angry one steps
 * aside; if both are about equally angry, a natural one before the other, and otherwise
 * the one with the higher instance. A held creature never steps aside.
 *
 * <p>Deliberately world-blind: the meeting is geometry and company is stated, which
 * keeps the decision testable.
 */
public final class Crowding {
    private Crowding() {
    }

    /** Anger difference below which two creatures count as equally angry. */
    static final double ANGER_TIE = 1;

    /** One creature of the species: where it stands and how angry it is. */
    public record Entity(int instance, double x, double z, double anger,
                         boolean natural, boolean held, boolean leaving) {
    }

    /** The creature stepping aside and the instance it yields to. */
    public record Yield(int instance, int to) {
    }

    /**
     * The yields among the creatures at most {@code distance} apart. A creature
     * yields at most once, and a leaving creature takes no part.
     */
    public static List<Yield> yields(List<Entity> entities, double distance) {
        return yields(entities, distance, (a, b) -> false);
    }

    /**
     * As {@link #yields(List, double)}, but a pair that {@code together} accepts is
     * left alone.
     */
    public static List<Yield> yields(List<Entity> entities, double distance,
                                     BiPredicate<Entity, Entity> together) {
        var yields = new ArrayList<Yield>();
        // A zero, negative or NaN distance yields nothing.
        if (!(distance > 0)) return yields;
        var away = new boolean[entities.size()];
        // Leaving creatures are marked up front, so they never yield and are never yielded to.
        for (int i = 0; i < entities.size(); i++) away[i] = entities.get(i).leaving();
        for (int i = 0; i < entities.size(); i++) {
            // The loop ends once creature i has yielded. A yielder leaves no later pair, though
            // one creature can be yielded to many times.
            for (int j = i + 1; j < entities.size() && !away[i]; j++) {
                var a = entities.get(i);
                var b = entities.get(j);
                if (away[j] || Math.hypot(a.x() - b.x(), a.z() - b.z()) > distance
                    || together.test(a, b)) continue;
                var mover = yielder(a, b);
                if (mover == null) continue;
                yields.add(new Yield(mover.instance(), (mover == a ? b : a).instance()));
                // Pairs are taken in list order, so the outcome depends on that order.
                away[mover == a ? i : j] = true;
            }
        }
        return yields;
    }

    /** Who steps aside; {@code null} when both are held. */
    static Entity yielder(Entity a, Entity b) {
        if (a.held() || b.held()) {
            // The held one stays put. When both are held, nobody moves.
            return a.held() && b.held() ? null : a.held() ? b : a;
        }
        // Angers 5 and 5.9 are a tie and fall through to the next rule. Angers 5 and 6 are not.
        if (Math.abs(a.anger() - b.anger()) >= ANGER_TIE) {
            return a.anger() < b.anger() ? a : b;
        }
        if (a.natural() != b.natural()) {
            return a.natural() ? a : b;
        }
        // On equal instances b yields.
        return a.instance() > b.instance() ? a : b;
    }
}
