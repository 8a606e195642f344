package tremor.core.depth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tremor.core.chase.ChasePace;

/**
 * The pursuer that follows you down the tunnels, together with the fire bars along the way.
 *
 * The pursuer feels its way down the open cells with a breadth-first search from the end of the way.
 */
public final class DepthOilHunt {

    /** Distance to the foot of a shelter at which the pursuer stops and lurks. */
    public static final double LURK = 3.0;

    /** Seconds the pursuer stays still after you leave a shelter it lurked at. */
    public static final double STIR = 1.5;

    /**
     * Cells missing from the map are looked up as kind -1.
     */
    private final DepthTunnels tunnels;
    private final DepthAct act;
    private final ChasePace.Tuning tuning;

    /** Each reachable cell: steps from it to the end of the way. */
    private final Map<Long, Integer> toEnd = new HashMap<>();
    private final List<DepthBar> bars = new ArrayList<>();
    private DepthOil oil;
    private double sheltered;
    private double stir;

    /** Steps per second toward the far end where you stand. NaN before there is a reading. */
    private double fleeing = Double.NaN;
    private double lastToEnd = Double.NaN;

    private boolean lurking;
    private boolean lurked;

    /** Which shelter the sheltered time is counted for. */
    private int graceOf = -1;
    private double least = Double.MAX_VALUE;
    private double sum;
    private int count;
    private double behind = Double.NaN;

    public DepthOilHunt(DepthTunnels tunnels, DepthAct act, ChasePace.Tuning tuning) {
        this.tunnels = tunnels;
        this.act = act;
        this.tuning = tuning;

        // Breadth-first search from the last cell of the way fills toEnd with step counts. Cells
        // it never reaches stay absent.
        List<int[]> way = tunnels.way();
        int[] top = way.get(way.size() - 1);
        long target = DepthTunnels.key(top[0], top[1], top[2]);
        ArrayDeque<Long> open = new ArrayDeque<>();
        toEnd.put(target, 0);
        open.add(target);
        Map<Long, Integer> cells = tunnels.cells();
        while (!open.isEmpty()) {
            long c = open.poll();
            for (int[] d : DepthTunnels.NEIGHBOURS) {
                long n = DepthTunnels.key(DepthTunnels.a(c) + d[0], DepthTunnels.b(c) + d[1], DepthTunnels.k(c) + d[2]);
                int kind = cells.getOrDefault(n, -1);
                // shaft ends (kind 7) are treated as sealed
                if (DepthTunnels.open(kind) && kind != 7 && !toEnd.containsKey(n)) {
                    toEnd.put(n, toEnd.get(c) + 1);
                    open.add(n);
                }
            }
        }
        for (DepthTunnels.Crossing c : tunnels.barred(act.barred())) bars.add(new DepthBar(c, way));
    }

    public DepthAct act() { return act; }

    /** Time at which the pursuer sets off. */
    public double setOffAt() { return Math.max(1, act.room() + 2.5 - 11.0 / (tuning.floor() * 3.3)); }

    /** Whether the pursuer sets off: once its time has come, or once you are past the eleventh cell along the way. */
    public boolean setsOff(double t, int along) { return t >= setOffAt() || along > 11; }

    /** Creates the pursuer, once. */
    public void setOff() { if (oil == null) { oil = new DepthOil(tunnels); oil.retreat(act.retreat()); } }

    public DepthOil oil() { return oil; }

    public List<DepthBar> bars() { return bars; }

    public record Input(long target, double[] centre, int along, int pocket, boolean oilLit, boolean oilPush, boolean[] barLit,
            boolean[] barPush) {}

    public enum Caught { NONE, PURSUER, BAR }

    /** Advances the bars and the pursuer by one step and reports what caught you, if anything. */
    public Caught tick(double dt, Input in) {
        // If your cell is not reachable, the last reading is reused, so that step counts as no
        // progress.
        Integer c = toEnd.get(cellOf(in.centre));
        double here = c != null ? c : lastToEnd;
        if (!Double.isNaN(lastToEnd) && !Double.isNaN(here)) {
            // This is positive when you move toward the end. Each reading is blended in with
            // weight dt/0.5, capped at 1: at dt 0.05 fleeing moves a tenth of the way, and at dt
            // 0.5 or more it is replaced. dt must be above zero.
            double now = (lastToEnd - here) / dt;
            fleeing = Double.isNaN(fleeing) ? now : fleeing + (now - fleeing) * Math.min(1, dt / 0.5);
        }
        lastToEnd = here;
        // Time is counted per shelter. Entering a different one restarts it. Going back to the
        // same one keeps what was counted, because graceOf is not cleared on leaving.
        if (in.pocket >= 0 && in.pocket != graceOf) {
            graceOf = in.pocket;
            sheltered = 0;
        }
        if (in.pocket < 0) {
            // leaving a shelter it lurked at makes it wait a moment before moving again
            if (lurked) stir = STIR;
            lurked = false;
        }

        // Bars move even before the pursuer sets off. barLit and barPush need one entry per bar. A
        // bar catch returns at once, so that step the pursuer does not move and behind keeps its
        // old value.
        for (int n = 0; n < bars.size(); n++) {
            DepthBar bar = bars.get(n);
            bar.step(dt, Math.abs(in.along - bar.crossing().at()), in.barLit[n], in.barPush[n], act.retreat());
            if (bar.touches(in.centre[0], in.centre[1], in.centre[2])) return Caught.BAR;
        }
        if (oil == null) return Caught.NONE;

        // sheltered grows only while lurking, so ChasePace.lurks sees time spent lurking at this
        // shelter.
        boolean lurk = in.pocket > -1 && ChasePace.lurks(tuning, sheltered);
        long goal = in.target;
        behind = oil.behind(in.target);

        double speed;
        if (lurk) {
            // head for the foot of the shelter instead of for you
            int[] foot = tunnels.way().get(tunnels.pockets()[in.pocket]);
            goal = DepthTunnels.key(foot[0], foot[1], foot[2]);
            double toFoot = oil.behind(goal);
            lurking = toFoot <= LURK;
            // lurked stays set until you leave the shelter, and leaving then starts the STIR
            // pause.
            lurked |= lurking;
            if (lurking) sheltered += dt;
            speed = lurking ? 0 : ChasePace.speed(tuning, 3.3, toFoot, 0);
        } else {
            lurking = false;
            speed = ChasePace.speed(tuning, 3.3, behind, Math.max(0, Double.isNaN(fleeing) ? 0 : fleeing));
        }

        // The pause overrides any speed, whether lurking or not.
        if (stir > 0) { stir = Math.max(0, stir - dt); speed = 0; }
        // Inside a shelter the light has no effect on the pursuer, and a push needs the light as
        // well.
        boolean lit = in.oilLit && in.pocket < 0;
        oil.step(dt, goal, lit, lit && in.oilPush, speed);
        // Distances at or above half of Double.MAX_VALUE are left out of least and mean.
        if (behind < Double.MAX_VALUE / 2) {
            least = Math.min(least, behind);
            sum += behind;
            count++;
        }
        return oil.catches(in.centre[0], in.centre[1], in.centre[2]) ? Caught.PURSUER : Caught.NONE;
    }

    public boolean lurking() { return lurking; }

    public double sheltered() { return sheltered; }

    public double behind() { return behind; }

    /**
     * NaN until at least one distance has been counted.
     */
    public double least() { return count == 0 ? Double.NaN : least; }

    public double mean() { return count == 0 ? Double.NaN : sum / count; }

    /** Steps from the cell to the end of the way, or -1 if the cell is not reachable. */
    public int toEnd(long cell) { return toEnd.getOrDefault(cell, -1); }

    /**
     * Math.floor rather than a bare cast, so -0.5 falls in cell -1, not 0.
     */
    private static long cellOf(double[] c) { return DepthTunnels.key((int) Math.floor(c[0]), (int) Math.floor(c[1]), (int) Math.floor(c[2])); }
}
