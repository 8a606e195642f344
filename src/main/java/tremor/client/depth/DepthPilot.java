package tremor.client.depth;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import tremor.Tremor;
import tremor.core.chase.ChasePace;
import tremor.core.depth.DepthAct;
import tremor.core.depth.DepthTunnels;
import tremor.depth.Depth;
import tremor.item.TremorItems;
import tremor.network.TremorOilPayload;

// Client-side autopilot for the depth tunnels: a small state machine
// that presses keys and turns the view one tick at a time.
//   FETCH  put a glow lamp in the offhand    ENTER  walk to the barrel and open it
//   LAMP   take the lamp from the barrel     SWIM   follow the way, lighting bars
//   RISE / BREATHE / SINK  surface in a pocket for air and charge
//   BACK / TURN  beam the oil head, then face the way again
//   CLIMB / OUT  leave the water and climb out
// Turning is rate-limited per tick.
final class DepthPilot {

    private DepthPilot() {
    }

    // Cells ahead of the nearest way node that we aim at.
    private static final double AHEAD = 1.4;

    /**
     * At 20 ticks per second this is 320 degrees per second.
     */
    private static final double TURN = 16.0; // deg/tick

    private static Mode mode = Mode.FETCH;

    /**
     * Must be a valid index into the way; it is reset to 0 when the pilot stops.
     */
    private static int index; // nearest way node, self-healing
    private static int lastPocket = -1; // last pocket we reached
    private static int modeTicks; // ticks spent in current mode
    private static int breatheTicks; // how long to stay up for air
    private static boolean driving;
    private static boolean wantUv;

    private static int lurkTicks;

    private static net.minecraft.world.phys.Vec3 headBefore;

    private static int headStill;

    private enum Mode {
        FETCH, ENTER, LAMP, SWIM, RISE, BREATHE, SINK, BACK, TURN, CLIMB, OUT
    }

    static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        DepthTunnels t = DepthClient.tunnels();
        TremorOilPayload oil = DepthClient.oil();
        // The pilot drives only while every condition holds; t and p are null-checked here and
        // used freely below.
        boolean on = oil.pilot()
                && DepthClient.state().active()
                && t != null
                && p != null
                && DepthClient.here()
                && (DepthClient.hunt().pilot() <= 0 || DepthClient.state().tunnels() >= 0);
        if (!on) {
            // Keys are released once, on the tick the pilot stops, so that after that the player's
            // own input is not overwritten every tick.
            if (driving) {
                keys(mc.options, false, false, false, false);
                mc.options.keyUse.setDown(false);
                mc.options.keyAttack.setDown(false);
                wantUv = false;
                driving = false;
            }
            // Back to the start: the next run fetches a lamp again, counts from node 0 and treats
            // every pocket as not yet reached.
            mode = Mode.FETCH;
            index = 0;
            lastPocket = -1;
            return;
        }
        driving = true;

        List<int[]> way = t.way();
        double[] c = DepthClient.cellOf(p.getX(), p.getY() + p.getBbHeight() / 2.0, p.getZ());
        double[] eye = DepthClient.cellOf(p.getX(), p.getEyeY(), p.getZ());
        int[] at = way.get(index);
        // Lost means more than 3 cells from the centre of the current node (squared distance over
        // 9); only then is the whole way searched again.
        boolean lost = Math.pow(at[0] + 0.5 - c[0], 2)
                + Math.pow(at[1] + 0.5 - c[1], 2)
                + Math.pow(at[2] + 0.5 - c[2], 2)
                > 9;
        // re-find the nearest way node: a few nodes ahead normally,
        // the whole way when lost
        for (int i = lost ? 0 : index; i < (lost ? way.size() : Math.min(way.size(), index + 4)); i++) {
            int[] w = way.get(i);
            if (Math.pow(w[0] + 0.5 - c[0], 2) + Math.pow(w[1] + 0.5 - c[1], 2)
                    + Math.pow(w[2] + 0.5 - c[2], 2) < 0.8 * 0.8) {
                // The last node within 0.8 of a cell wins, and the normal search starts at index,
                // so outside the lost case index never moves back.
                index = i;
            }
        }
        modeTicks++;
        Options o = mc.options;

        int difficulty = DepthClient.legs();
        DepthAct act = DepthAct.of(difficulty);
        ChasePace.Tuning tuning = DepthAct.pace(difficulty);
        boolean slow = oil.slow();
        // Pace is in way nodes per second; slow mode gives 1.98.
        double pace = 3.3 * (slow ? 0.6 : 1.0);
        // the oil head as last reported, if any
        net.minecraft.world.phys.Vec3 head = oil.on()
                ? new net.minecraft.world.phys.Vec3(oil.x(), oil.y(), oil.z())
                : null;
        // With no head, near is Double.MAX_VALUE: every "near <" test fails and every "near >"
        // test passes.
        double near = head == null ? Double.MAX_VALUE : head.distanceTo(p.getEyePosition());
        boolean seen = head != null && near < 10 && !oil.inRock() && clear(mc, p, head);
        // Counts consecutive ticks in which the head moved less than 0.01 blocks; a missing head
        // resets the count.
        if (head != null && headBefore != null
                && head.distanceToSqr(headBefore) < 1e-4) {
            headStill++;
        } else {
            headStill = 0;
        }
        headBefore = head;
        boolean lamp = Depth.hasLamp(p);
        double charge = oil.charge();
        DepthTunnels.Crossing bar = null;
        for (DepthTunnels.Crossing x : t.barred(act.barred())) {
            // the nearest barred crossing from one node back on
            if (x.at() >= index - 1 && (bar == null || x.at() < bar.at())) {
                bar = x;
            }
        }
        // 99 nodes stands for no bar, which puts it outside every window below.
        double toJunction = bar == null ? 99 : bar.at() - index;
        // the bar cell the oil body fills, or Long.MIN_VALUE
        long barFront = bar == null ? Long.MIN_VALUE : barFront(t, bar, way, oil.body());
        boolean barOut = barFront != Long.MIN_VALUE;

        boolean crank = false;

        // modeTicks was already incremented and mode() resets it to 0, so this logs on ticks 1,
        // 11, 21 of each mode.
        if (modeTicks % 10 == 1) {
            Tremor.LOGGER.info("pilot: {} at {} ({}) near {} charge {} bar {} out {} air {}",
                    mode, index,
                    String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f%s h%.1f%s%s%s",
                            c[0], c[1], c[2],
                            p.isInWater() ? " water" : "",
                            p.getBbHeight(),
                            p.onGround() ? " ground" : "",
                            p.isSwimming() ? " swim" : "",
                            o.keyShift.isDown() ? " shift" : ""),
                    String.format(java.util.Locale.ROOT, "%.1f", Math.min(99, near)),
                    String.format(java.util.Locale.ROOT, "%.2f", charge),
                    bar == null ? "-" : bar.at(), barOut,
                    p.getAirSupply());
        }

        switch (mode) {

            case FETCH -> {
                // get a glow lamp into the offhand: swap it over from the
                // hotbar, or walk to one floating nearby; else go on
                Item plain = TremorItems.LAMP.get();
                int slot = -1;
                for (int i = 0; i < 9; i++) {
                    // The last matching hotbar slot wins.
                    slot = p.getInventory().getItem(i).is(plain) ? i : slot;
                }
                // After 300 ticks (15 s) we go on without the lamp.
                if (p.getOffhandItem().is(plain) || modeTicks > 300) {
                    mode(Mode.ENTER);
                } else if (slot >= 0) {
                    keys(o, false, false, false, false);
                    p.getInventory().selected = slot;
                    if (modeTicks % 6 == 0) {
                        // one press is not enough; re-press until it lands
                        net.minecraft.client.KeyMapping.click(o.keySwapOffhand.getKey());
                    }
                } else {
                    java.util.List<net.minecraft.world.entity.item.ItemEntity> floating = mc.level.getEntitiesOfClass(
                            net.minecraft.world.entity.item.ItemEntity.class,
                            p.getBoundingBox().inflate(12),
                            it -> it.getItem().is(plain));
                    if (floating.isEmpty()) {
                        mode(Mode.ENTER);
                    } else {
                        net.minecraft.world.phys.Vec3 lampAt = floating.get(0).position();
                        steer(p, DepthClient.cellOf(lampAt.x, lampAt.y + 0.2, lampAt.z));
                        keys(o, true, false, false, false);
                    }
                }
            }

            case ENTER -> {
                if (lamp) {
                    mode(Mode.SWIM);
                    return;
                }
                int[] b = t.barrel();
                // The cell one step from the barrel toward x = 0; when b[0] is 0, signum is 0 and
                // this is the barrel's own column.
                double[] front = {b[0] - Math.signum(b[0]) + 0.5, 0.6, b[2] + 0.5};
                double d = Math.hypot(front[0] - c[0], front[2] - c[2]);
                if (c[2] < 4.3) { // on the wrong side: walk round first
                    steer(p, new double[] {0.5, 0.5, 5.5});
                    keys(o, true, true, false, false);
                } else if (d > 0.9) {
                    steer(p, new double[] {front[0], 1.0, front[2]});
                    keys(o, true, false, c[1] < 0.4, false);
                } else {
                    keys(o, false, false, false, false);
                    steer(p, new double[] {b[0] + 0.5, b[1] + 0.5, b[2] + 0.5}, 20);
                    // The 12-tick wait gives the view time to turn onto the barrel before use is
                    // clicked.
                    if (modeTicks > 12 && mc.hitResult instanceof BlockHitResult hit
                            && mc.level.getBlockState(hit.getBlockPos()).is(Blocks.BARREL)) {
                        net.minecraft.client.KeyMapping.click(o.keyUse.getKey());
                        mode(Mode.LAMP);
                    }
                }
            }

            case LAMP -> {
                // shift-click the barrel's middle slot out, then close it
                if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.ContainerScreen screen
                        && modeTicks > 2) {
                    // Slot 13 is the middle of a three-row chest menu (row 1, column 4).
                    mc.gameMode.handleInventoryMouseClick(
                            screen.getMenu().containerId,
                            Depth.LAMP_SLOT, 0,
                            net.minecraft.world.inventory.ClickType.QUICK_MOVE, p);
                    p.closeContainer();
                }
                // bring the UV lamp into hand
                for (int i = 0; i < 9; i++) {
                    if (p.getInventory().getItem(i).is(TremorItems.UV_LAMP.get())) {
                        p.getInventory().selected = i;
                    }
                }
                if (lamp && mc.screen == null && modeTicks > 4) {
                    mode(Mode.SWIM);
                } else if (modeTicks > 60) {
                    // try the barrel again
                    mode(Mode.ENTER);
                }
            }

            case SWIM -> {
                // on reaching the next pocket, surface there if air or
                // charge will not last to the next stop
                int pk = lastPocket + 1 < t.pockets().length
                        && index >= t.pockets()[lastPocket + 1]
                ? lastPocket + 1
                : -1;
                if (pk >= 0) {
                    lastPocket = pk;
                    int pocket = t.pockets()[pk];
                    // Air in ticks needed to swim to the next stop, plus 60 spare. Example: 33
                    // nodes at pace 3.3 is 10 s, or 200 ticks, so need is 260; at the slow pace it
                    // is about 393.
                    double need = ((nextStop(t, pocket) - pocket) / pace) * 20 + 60;
                    // a bar before the next pocket wants a near-full charge
                    boolean barredNext = bar != null && bar.at() > pocket
                            && bar.at() < nextStop(t, pocket);
                    if (p.getAirSupply() < need
                            || charge < 0.7
                            || (barredNext && charge < 0.97)) {
                        // Missing air, with need capped at 300, divided by 4 per tick and doubled
                        // when slow. Example: need 260 with air 100 gives 40 ticks.
                        breatheTicks = (int) Math.round(
                                Math.max(0, Math.min(300, need) - p.getAirSupply()) / 4.0 * (slow ? 2 : 1));
                        mode(Mode.RISE);
                        return;
                    }
                }
                if (t.inCaveAir(eye[0], eye[1], eye[2])) {
                    uv(o, false, oil.uv());
                    mode(Mode.CLIMB);
                    return;
                }
                // Turning back on the head is not allowed in the last 6 nodes of the way.
                if (lamp && seen && near < 2.2 && charge > 0.1 && index < way.size() - 6) {
                    mode(Mode.BACK);
                    return;
                }
                // light a bar close ahead once its filled cell is in sight
                boolean barNear = bar != null && toJunction < 12 && toJunction > -1.5;
                boolean sight = barFront != Long.MIN_VALUE
                        && reaches(mc, p, world(center(barFront)));
                boolean lightBar = barNear && barOut && sight && charge > 0;
                // otherwise crank the lamp while the head is far enough
                // behind and the air lasts to the next stop
                double wanted = ChasePace.wanted(tuning, 3.3);
                // Ticks to reach the next stop at 60% of pace, the speed while cranking.
                double stretch = (nextStop(t, index) - index) / (pace * 0.6) * 20;
                crank = lamp && !lightBar && charge < 1 && !barNear
                        && near > wanted * 1.1 && p.getAirSupply() - stretch > 60;
                // aim down the way, or above the cave air at the end
                double[] middle = t.caveAir();
                double[] aim = index >= way.size() - 1
                        ? new double[] {middle[0], way.get(index)[1] + 3.2, middle[2]}
                        : ahead(way, c);

                uv(o, lightBar, oil.uv());

                // the mouth: the first node from 4 on that lies lower than node 4
                int hole = 4;
                while (hole < way.size() - 1 && way.get(hole)[1] >= way.get(4)[1]) {
                    hole++;
                }
                int[] h = way.get(hole);

                if (lamp && index <= hole && c[2] > 4 && c[2] < h[2] + 1 && !p.isUnderWater()) {
                    // centre over the mouth, sneaking while airborne
                    double off = Math.hypot(h[0] + 0.5 - c[0], h[2] + 0.5 - c[2]);
                    steer(p, new double[] {h[0] + 0.5, c[1] - 0.6, h[2] + 0.5}, TURN);
                    // Walk only while more than 0.12 off centre; sneak while in the air so we drop
                    // into the mouth instead of overshooting it.
                    keys(o, off > 0.12, false, false, !p.onGround());
                    // Leaves the switch, skipping the swim steering below.
                    break;
                }

                // swim on, sprinting unless cranking the lamp
                steer(p, aim, TURN);
                keys(o, true, !crank, false, false);
            }

            case RISE -> {
                // hold jump straight up until the eye cell is kind 2 or 3
                int[] w = way.get(index);
                // Look upward above the current node while rising.
                steer(p, new double[] {w[0] + 0.5, w[1] + 3, w[2] + 0.5 + 0.01});
                keys(o, false, false, true, false);
                int kind = t.kind((int) Math.floor(eye[0]), (int) Math.floor(eye[1]), (int) Math.floor(eye[2]));
                // Moves on after 40 ticks even if no air cell was reached.
                if (kind == 2 || kind == 3 || modeTicks > 40) {
                    mode(Mode.BREATHE);
                }
            }

            case BREATHE -> {
                keys(o, false, false, false, false); // bob in place
                int[] w = way.get(index);
                steer(p, new double[] {w[0] + 0.5, w[1] + 0.3, w[2] + 0.51}, 10);
                uv(o, false, oil.uv());
                // crank the lamp up to full while at the surface
                crank = lamp && charge < 0.995;
                // ticks the head has spent close by since surfacing
                lurkTicks = modeTicks <= 1 ? 0 : lurkTicks + (head != null && near < 7 ? 1 : 0);
                // Example: a grace of 3 s gives (3 - 0.8) * 20 = 44 ticks with the head close by
                // before we have to sink.
                boolean graceLeft = lurkTicks < (tuning.grace() - 0.8) * 20;
                boolean lurks = head != null && headStill > 10 && near < 7;
                // sink only when the head is gone, parked or far
                boolean safe = head == null || lurks || near > 9;
                // The charge test is written as !(charge >= 0.99), so a NaN charge also counts as
                // not full.
                if (graceLeft && (modeTicks < breatheTicks || (!(charge >= 0.99) && lamp) || !safe)) {
                    // keep breathing while there is grace left
                } else {
                    mode(Mode.SINK);
                }
            }

            case SINK -> {
                keys(o, false, false, false, true);
                int[] w = way.get(index);
                uv(o, false, oil.uv());
                if (head != null) {
                    steer(p, DepthClient.cellOf(head.x, head.y, head.z), 20);
                }
                // Moves on once under water and below the node's top, or after 30 ticks.
                if ((p.isUnderWater() && c[1] < w[1] + 0.9) || modeTicks > 30) {
                    mode(lamp && seen && near < 2.2 && charge > 0.1 ? Mode.BACK : Mode.SWIM);
                }
            }

            case BACK -> {
                // beam the head until it is far, the charge runs out or time is up
                keys(o, false, false, false, false);
                if (head != null) {
                    steer(p, DepthClient.cellOf(head.x, head.y, head.z), 30.0);
                }
                uv(o, seen && charge > 0.02, oil.uv());
                if (near > 4.5 || charge <= 0.02 || modeTicks > 40 || head == null) {
                    uv(o, false, oil.uv());
                    mode(Mode.TURN);
                }
            }

            case TURN -> {
                keys(o, false, false, false, false);
                steer(p, ahead(way, c), 30.0);
                // Six ticks at 30 deg/tick allow a turn of up to 180 degrees.
                if (modeTicks > 6) {
                    mode(Mode.SWIM);
                }
            }

            case CLIMB -> {
                int[] top = way.get(way.size() - 1);
                double[] middle = t.caveAir();
                // A unit direction from the last node toward the cave-air centre; the climb aims
                // 3.4 out along it.
                double dx = middle[0] - top[0] - 0.5;
                double dz = middle[2] - top[2] - 0.5;
                // The floor on len stops a division by zero when the cave-air centre lies straight
                // above the last node.
                double len = Math.max(1e-6, Math.hypot(dx, dz));
                steer(p, new double[] {
                        top[0] + 0.5 + dx / len * 3.4,
                        top[1] + 3.6,
                        top[2] + 0.5 + dz / len * 3.4
                });
                keys(o, true, false, true, false);
                if ((p.onGround() && !p.isInWater() && modeTicks > 3) || modeTicks > 60) {
                    keys(o, false, false, false, false);
                    mode(Mode.OUT);
                }
            }

            case OUT -> {
                int[] top = way.get(way.size() - 1);
                java.util.List<int[]> climb = t.climb();
                // after a pause, climb the steps the cave built
                if (modeTicks >= 50 && climb.size() >= 3) {
                    int[] foot = climb.get(0);
                    int[] first = climb.get(2);
                    int da = first[0] - foot[0], dk = first[2] - foot[2];
                    int floor = foot[1] - 1;
                    // the step we are on, from our height
                    int step = Math.max(0, Math.min(6,
                            (int) Math.floor(c[1] - 0.9 - floor + 0.2)));
                    // aim at the next step, or at the foot while still far from it
                    int next = step == 0
                            && Math.hypot(foot[0] + 0.5 - c[0], foot[2] + 0.5 - c[2]) > 1.2
                            ? 0 : Math.min(6, step + 1);
                    double[] aim = new double[] {
                            foot[0] + next * da + 0.5,
                            floor + next + 1.6,
                            foot[2] + next * dk + 0.5
                    };
                    steer(p, aim, 20);
                    // jump only on the ground and close to the next step
                    double to = Math.hypot(aim[0] - c[0], aim[2] - c[2]);
                    // Never jumps toward the foot itself (next 0), only up onto a step.
                    keys(o, true, false, next > 0 && to < 1.6 && p.onGround(), false);
                } else {
                    steer(p, new double[] {top[0] + 0.5, top[1] + 2.4, top[2] + 0.5}, 6);
                    keys(o, false, false, false, false);
                }
            }
        }
        // Use and attack are set after the switch every tick; a mode that returns early skips
        // this, so they keep the state from the previous tick.
        o.keyUse.setDown(crank
                && p.getMainHandItem().is(TremorItems.UV_LAMP.get())
                && mc.screen == null);
        // attack fires the UV beam while wanted and not cranking
        o.keyAttack.setDown(wantUv && !crank
                && p.getMainHandItem().is(TremorItems.UV_LAMP.get())
                && mc.screen == null);
    }

    // the first cell on or beside the crossing that the oil body fills
    private static long barFront(DepthTunnels t, DepthTunnels.Crossing x,
            List<int[]> way, long[] body) {
        // Body positions are converted to tunnel-cell keys so that they compare with way cells.
        java.util.Set<Long> filled = new java.util.HashSet<>();
        for (long b : body) {
            double[] cell = DepthClient.cellOf(net.minecraft.core.BlockPos.of(b).getX() + 0.5,
                    net.minecraft.core.BlockPos.of(b).getY() + 0.5,
                    net.minecraft.core.BlockPos.of(b).getZ() + 0.5);
            filled.add(DepthTunnels.key((int) Math.floor(cell[0]),
                    (int) Math.floor(cell[1]), (int) Math.floor(cell[2])));
        }
        int j = x.at();
        // Assumes the crossing is neither the first nor the last node. The order of checks sets
        // the result: node before, the crossing, node after, then up to 4 side cells.
        java.util.List<int[]> line = new java.util.ArrayList<>(java.util.List.of(
                way.get(j - 1), way.get(j), way.get(j + 1)));
        line.addAll(x.side().subList(0, Math.min(4, x.side().size())));
        for (int[] c : line) {
            long key = DepthTunnels.key(c[0], c[1], c[2]);
            if (filled.contains(key)) {
                return key;
            }
        }
        // Long.MIN_VALUE means no filled cell; callers test for exactly this value.
        return Long.MIN_VALUE;
    }

    // a way-cell in world coordinates
    private static net.minecraft.world.phys.Vec3 world(double[] cell) {
        double[] w = DepthClient.tunnelPoint(cell[0], cell[1], cell[2]);
        return new net.minecraft.world.phys.Vec3(w[0], w[1], w[2]);
    }

    // centre of the cell under a key
    private static double[] center(long key) {
        return new double[] {DepthTunnels.a(key) + 0.5,
                DepthTunnels.b(key) + 0.5,
                DepthTunnels.k(key) + 0.5};
    }

    // whether the line from our eye gets to within 0.6 of `to`
    private static boolean reaches(net.minecraft.client.Minecraft mc,
            net.minecraft.client.player.LocalPlayer p, net.minecraft.world.phys.Vec3 to) {
        net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
        net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                eye, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        // Counts as reaching `to` when nothing is hit, or when the hit lies within 0.6 of the
        // distance to `to`. Fluids are ignored, so water never blocks.
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                || hit.getLocation().distanceTo(eye) > eye.distanceTo(to) - 0.6;
    }

    // true when nothing blocks the line from our eye to `to`
    private static boolean clear(net.minecraft.client.Minecraft mc,
            net.minecraft.client.player.LocalPlayer p, net.minecraft.world.phys.Vec3 to) {
        // Fluids are ignored here too, so the head is seen through water.
        return mc.level.clip(new net.minecraft.world.level.ClipContext(p.getEyePosition(), to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    private static void uv(Options o, boolean want, boolean on) {
        // This only records the wish; the attack key is pressed after the switch.
        wantUv = want;
    }

    private static void mode(Mode m) {
        mode = m;
        // Timeouts count from the switch; the first tick in the new mode sees modeTicks 1.
        modeTicks = 0;
    }

    // the first pocket after node i, or past the end of the way when none is left
    private static int nextStop(DepthTunnels t, int i) {
        for (int p : t.pockets()) {
            if (p > i) {
                return p;
            }
        }
        // size + 2 lies past every node, so the distance to this stop is always larger than the
        // distance to the end of the way.
        return t.way().size() + 2;
    }

    private static double[] ahead(List<int[]> way, double[] c) {
        // Clamped so that i + 1 is a valid node; the way needs at least 2 nodes.
        int i = Math.min(index, way.size() - 2);
        int[] a = way.get(i);
        int[] b = way.get(i + 1);
        // continuous progress along the way, so the look point
        // slides ahead smoothly instead of snapping from cell to cell
        double f = (c[0] - a[0] - 0.5) * (b[0] - a[0])
                + (c[1] - a[1] - 0.5) * (b[1] - a[1])
                + (c[2] - a[2] - 0.5) * (b[2] - a[2]);
        // Example: i = 5 and f = 0.3 give along = 6.7, a point 70% of the way from node 6 to node
        // 7; capped at the last node.
        double along = Math.min(way.size() - 1, i + Math.max(0, Math.min(1, f)) + AHEAD);
        int j = (int) Math.floor(along);
        int[] p = way.get(j);
        int[] q = way.get(Math.min(way.size() - 1, j + 1));
        double g = along - j;
        return new double[] {
                p[0] + 0.5 + (q[0] - p[0]) * g,
                p[1] + 0.5 + (q[1] - p[1]) * g,
                p[2] + 0.5 + (q[2] - p[2]) * g
        };
    }

    private static void steer(net.minecraft.client.player.LocalPlayer p, double[] cell) {
        steer(p, cell, TURN);
    }

    private static void steer(net.minecraft.client.player.LocalPlayer p, double[] cell,
            double turn) {
        double[] w = DepthClient.tunnelPoint(cell[0], cell[1], cell[2]);
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(w[0], w[1], w[2])
                .subtract(p.getEyePosition());
        // Yaw 0 faces +z, as in the game; pitch is negative when looking up.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(to.y, Math.hypot(to.x, to.z)));
        // wrapDegrees makes the turn take the shorter way round; pitch needs no wrapping because
        // it stays within ±90.
        float dy = net.minecraft.util.Mth.wrapDegrees(yaw - p.getYRot());
        // Each axis turns at most `turn` degrees per tick.
        p.setYRot(p.getYRot() + (float) Math.max(-turn, Math.min(turn, dy)));
        p.setXRot(p.getXRot() + (float) Math.max(-turn, Math.min(turn, pitch - p.getXRot())));
    }

    private static void keys(Options o, boolean forward, boolean sprint, boolean jump, boolean sneak) {
        // Back, left and right are always released; only forward, sprint, jump and sneak are ever
        // pressed.
        o.keyDown.setDown(false);
        o.keyLeft.setDown(false);
        o.keyRight.setDown(false);
        o.keyUp.setDown(forward);
        o.keySprint.setDown(sprint);
        o.keyJump.setDown(jump);
        o.keyShift.setDown(sneak);
    }
}
