package tremor.core.lair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import tremor.core.behavior.DespawnClock;
import tremor.core.behavior.SpawnRules;

class ClosingAvalancheTest {

    @Test
    void frontRunsAtItsRateHurriesWhenLedAndCatchesPastTheMargin() {
        // Over whole surges the front keeps its rate: 140 ticks at 0.23 is 32.2 points.
        double front = 14;
        for (long t = 0; t < 140; t++) front = Closing.step(front, 15, t, 0.23, 1.0);
        assertEquals(14 + 140 * 0.23, front, 1e-6);
        // Led by far more than the leash, it gains more than its rate.
        assertTrue(Closing.step(14, 60, 0, 0.23, 0) > 14 + 0.23 * 1.5);

        // Someone standing at point 30 is caught once the front is 0.6 past; the heart's cave
        // counts as the foot.
        assertFalse(Closing.caught(30.5, 30, 20));
        assertTrue(Closing.caught(30.61, 30, 20));
        assertFalse(Closing.caught(20.5, LairShape.HEART, 20));
        assertTrue(Closing.caught(20.61, LairShape.HEART, 20));

        // A runner at sprint (0.28 a tick) from just ahead of the front gets away; a walker (0.2)
        // is caught.
        assertFalse(chase(0.28));
        assertTrue(chase(0.2));
    }

    /** Whether the front, starting 6 short of the runner, catches them within 600 ticks. */
    private static boolean chase(double speed) {
        double front = 14, runner = 20;
        for (long t = 0; t < 600; t++) {
            front = Closing.step(front, (int) Math.floor(runner), t, 0.23, 2.0);
            runner += speed;
            if (Closing.caught(front, (int) Math.floor(runner), 0)) return true;
        }
        return false;
    }

    @Test
    void heartCaveSqueezesBeforeTheFootWallsFirstWayLast() {
        LairShape shape = new LairShape(42L, 4, 5, 2, 2);
        Map<Long, Double> squeeze = Closing.squeeze(shape, 42L);
        int heartCells = 0;
        for (Map.Entry<Long, Integer> e : shape.air.entrySet()) {
            if (e.getValue() == LairShape.HEART && LairShape.cell(e.getKey())[1] < 0) heartCells++;
        }
        // Every underground cell of the heart's cave, and nothing else.
        assertEquals(heartCells, squeeze.size());
        for (Map.Entry<Long, Double> e : squeeze.entrySet()) {
            assertEquals(LairShape.HEART, shape.air.get(e.getKey()));
            assertTrue(e.getValue() >= shape.foot - 6 && e.getValue() <= shape.foot);
        }
        // The way out by the foot closes after the far wall of the cave.
        double[] out = shape.route.get(shape.foot - 1);
        long byFoot = LairShape.key((int) Math.round(out[0]),
                shape.floorNear((int) Math.round(out[0]), (int) Math.round(out[1]), (int) Math.round(out[2])),
                (int) Math.round(out[2]));
        double[] mid = shape.route.get(0);
        int fx = (int) Math.round(2 * mid[0] - out[0]), fz = (int) Math.round(2 * mid[2] - out[2]);
        double farWall = Double.MAX_VALUE;
        for (Map.Entry<Long, Double> e : squeeze.entrySet()) {
            int[] c = LairShape.cell(e.getKey());
            if (Math.hypot(c[0] - fx, c[2] - fz) < 3) farWall = Math.min(farWall, e.getValue());
        }
        assertTrue(squeeze.get(byFoot) > farWall + 2);
        // Seeded: the same lair squeezes the same way.
        assertEquals(squeeze, Closing.squeeze(shape, 42L));
    }

    @Test
    void layersOnlyBringWallsForwardNeverTheTreadTheCaveOrNewCells() {
        // A straight tunnel 5 wide and 4 high along x, 120 long, its point the x.
        Set<Long> open = new HashSet<>();
        Map<Long, Double> closes = new HashMap<>();
        for (int x = 0; x < 120; x++) {
            for (int y = -10; y < -6; y++) {
                for (int z = -2; z <= 2; z++) {
                    open.add(LairShape.key(x, y, z));
                    closes.put(LairShape.key(x, y, z), (double) x);
                }
            }
        }
        Set<Long> cave = new HashSet<>();
        for (long k : open) if (LairShape.cell(k)[0] < 10) cave.add(k);
        Map<Long, Double> before = new HashMap<>(closes);
        Set<Long> slow = Closing.layers(closes, open, cave, 7L);

        assertEquals(before.keySet(), closes.keySet());
        int lowered = 0;
        for (long k : closes.keySet()) {
            int[] c = LairShape.cell(k);
            double was = before.get(k), now = closes.get(k);
            assertTrue(now <= was);
            if (now < was) {
                lowered++;
                // Never the tread, the cave, or the middle of the tunnel.
                assertTrue(c[1] > -10 && c[0] >= 10 && !(c[1] == -9 && c[2] == 0));
            }
            // Slow cells are the ones brought well forward.
            assertEquals(slow.contains(k), was - now >= 2);
        }
        assertTrue(lowered > 0 && !slow.isEmpty());
    }

    @Test
    void despawnClockRunsOutFarOrQuietAndResets() {
        DespawnClock clock = new DespawnClock();
        // Nobody near for 60 s, though something is heard all along: it runs out at 60.
        for (int i = 0; i < 59; i++) assertFalse(clock.tick(1, false, true, 60, 120));
        assertTrue(clock.tick(1, false, true, 60, 120));
        // A player coming near clears the far time.
        assertFalse(clock.tick(1, true, true, 60, 120));
        assertEquals(0, clock.farSeconds());
        // With a player near but nothing heard, the quiet time runs out instead.
        for (int i = 0; i < 119; i++) assertFalse(clock.tick(1, true, false, 60, 120));
        assertEquals(119, clock.quietSeconds());
        assertTrue(clock.tick(1, true, false, 60, 120));
    }

    @Test
    void peacefulKeepsTremorsAwayUnlessAllowed() {
        assertTrue(SpawnRules.none(true, false));
        assertFalse(SpawnRules.none(true, true));
        assertFalse(SpawnRules.none(false, false));
        assertFalse(SpawnRules.none(false, true));
    }

    @Test
    void roarSwellsInAndFadesToExactlyNothing() {
        // The client stops every sound once the swell is back at 0, so easing must land on it.
        double swell = 0;
        for (int i = 0; i < 20; i++) swell = Avalanche.ease(swell, 1, 0.05);
        assertEquals(1, swell, 1e-9);
        for (int i = 0; i < 25; i++) swell = Avalanche.ease(swell, 0, 0.05);
        assertEquals(0, swell);
        // Nearer is louder and shakes harder; far off, nothing.
        assertTrue(Avalanche.loudness(5) > Avalanche.loudness(40));
        assertTrue(Avalanche.shake(5) > Avalanche.shake(30));
        assertEquals(0, Avalanche.shake(200));
        assertEquals(0, Avalanche.loudness(200));
    }
}
