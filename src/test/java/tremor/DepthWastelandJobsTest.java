/*
 * Drives the mod's depth and wasteland features through a booted test server and one shared
 * player, as a player would: commands through TestWorld, payloads handed to the server handlers,
 * dropped items, thrown pearls and ticks advanced by hand. Most checks read state back from the
 * chat a command sends, pulling coordinates and the clock out of the status text with regular
 * expressions, or count matching blocks in boxes of a level. The static player carries over from
 * test to test, so the after-each hook ends every run and resets position, dimension, motion,
 * health, inventory, rotation and the recorded packets. Each test relies on that reset and on boot
 * having run once before any of them.
 */
package tremor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import tremor.block.TremorBlocks;
import tremor.block.WastelandLayerBlock;
import tremor.core.depth.DepthTunnels;
import tremor.depth.Depth;
import tremor.entity.Belly;
import tremor.item.TremorItems;
import tremor.item.UvLampItem;
import tremor.network.TremorDepthSkipPayload;
import tremor.network.TremorUvPayload;
import tremor.wasteland.Wasteland;

/**
 * The depth's and the wasteland's jobs, driven as a player would: the mod's commands, its payloads through the
 * server handlers, dropped items and thrown pearls, and ticking.
 */
class DepthWastelandJobsTest {
    /**
     * Captures the tunnel mouth's x, y and z and the facing's x and z from the depth status. Every
     * group allows a leading minus, so negative coordinates and facings parse; the tests read
     * groups 4 and 5 as a step direction of the tunnels.
     */
    private static final Pattern HOLE = Pattern.compile(
            "tunnels from the hole at (-?\\d+) (-?\\d+) (-?\\d+) facing (-?\\d+) (-?\\d+)");
    /**
     * Group 1 is the run's time in seconds, read as digits and dots after the phase word, and
     * clock() parses it as a double.
     */
    private static final Pattern CLOCK = Pattern.compile("Depth: INSIDE, \\w+ at ([\\d.]+) s");
    /**
     * The route number and block count are matched but not captured; the three groups are a
     * position, read as doubles and turned into the first shelter's block with
     * BlockPos.containing.
     */
    private static final Pattern ROUTE = Pattern.compile("route -?\\d+, \\d+ blocks: (-?[\\d.]+) (-?[\\d.]+) (-?[\\d.]+)");

    /**
     * Set once in boot and used by every test and helper, so whatever one test leaves on it must
     * be undone in home.
     */
    static ServerPlayer player;

    /**
     * JUnit runs this once, before any test; the server and player exist only after
     * TestWorld.boot.
     */
    @BeforeAll
    static void boot() throws Exception {
        TestWorld.boot();
        player = TestWorld.player;
    }

    /** Every run ended, the readout off, the player whole at the spawn. */
    @AfterEach
    void home() {
        // The three leave commands run after every test, whether it passed, failed midway or
        // already left, so no run carries into the next test.
        TestWorld.run("/tremor status off");
        TestWorld.run("/tremor depth leave");
        TestWorld.run("/tremor wasteland leave");
        // a belly ending ends when the player is taken out of the wasteland, or on its own once home
        for (int n = 0; n < 2000 && !said("/tremor belly ending status").startsWith("Belly ending: none"); n++) {
            if (player.level().dimension() != Level.OVERWORLD) {
                player.teleportTo(TestWorld.server.overworld(), 0.5, 64, 0.5, java.util.Set.of(), 0, 0);
            }
            TestWorld.tick(1);
        }
        // The loop body never runs when no ending is active, so the player may still be outside
        // the overworld at this point.
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(TestWorld.server.overworld(), 0.5, 64, 0.5, java.util.Set.of(), 0, 0);
        }
        // Twenty ticks let the leave commands and teleports play out before tremors are despawned.
        TestWorld.tick(20);
        TestWorld.run("/tremor despawn all"); // a tremor may come by itself while the player stands at home
        // This overload moves within the current level, which is the overworld by now, putting the
        // player back on the spawn spot.
        player.teleportTo(0.5, 64, 0.5);
        // Zero motion and fall distance keep the next test from starting mid-fall or taking damage
        // from this one's drop.
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.resetFallDistance();
        player.setHealth(player.getMaxHealth());
        player.getInventory().clearContent();
        // Tests turn the player to aim at things, for example yaw -90 to look along +x, so both
        // angles go back to zero.
        player.setYRot(0);
        player.setXRot(0);
        // Clearing the recorded packets means the next test's chat reads see only what it caused.
        player.connection.sent.clear();
    }

    // ---- the depth ---------------------------------------------------------------------------

    @Test
    void aDirectRunTakesThePlayerDownBuildsShelterWallAndTunnelsAndLeavingPutsThemAway() {
        // The same 7 is read back by DepthTunnels.of(7) in the dead-end test, so both tests see
        // the same tunnels.
        assertEquals(1, TestWorld.run("/tremor depth tunnels 7"));
        inside();
        assertTrue(Depth.is(player.level()));
        String status = said("/tremor depth status");
        assertTrue(status.startsWith("Depth: INSIDE"), status);
        Matcher hole = find(HOLE, status);
        BlockPos mouth = new BlockPos(i(hole, 1), i(hole, 2), i(hole, 3));
        // The facing's x and z, used as signs to stretch the search box along the tunnels.
        int fx = i(hole, 4), fz = i(hole, 5);
        Matcher first = find(ROUTE, status);
        BlockPos shelter = BlockPos.containing(d(first, 1), d(first, 2), d(first, 3));
        ServerLevel depth = depthLevel();

        // the first shelter's chain, the wall round the hole, the tunnels' lanterns and the barrel with the UV lamp
        assertTrue(count(depth, shelter.offset(-8, -8, -8), shelter.offset(8, 8, 8), s -> s.is(Blocks.CHAIN)) > 0);
        assertTrue(count(depth, mouth.offset(-6, -6, -6), mouth.offset(6, 6, 6),
                s -> s.is(Blocks.COBBLED_DEEPSLATE) || s.is(Blocks.DEEPSLATE) || s.is(Blocks.BLACKSTONE)) > 50);
        // the tunnels run up to 180 blocks on from the hole, along its facing
        BlockPos from = mouth.offset(Math.min(0, 180 * fx) - 40, -40, Math.min(0, 180 * fz) - 40);
        BlockPos to = mouth.offset(Math.max(0, 180 * fx) + 40, 40, Math.max(0, 180 * fz) + 40);
        // Only hanging lanterns count, which the tunnels hang; a standing lantern would not pass
        // this check.
        assertTrue(count(depth, from, to, s -> s.is(Blocks.LANTERN) && s.getValue(LanternBlock.HANGING)) > 0);
        BarrelBlockEntity barrel = barrel(depth, from, to);
        assertNotNull(barrel);
        // Slot 13 is the middle of the barrel's 27 slots.
        assertTrue(barrel.getItem(13).is(TremorItems.UV_LAMP.get()));

        assertEquals(1, TestWorld.run("/tremor depth leave"));
        TestWorld.tick(20);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        // The same box is searched again, so no lantern or barrel of any kind may remain anywhere
        // in it after the run is put away.
        assertEquals(0, count(depth, from, to, s -> s.is(Blocks.LANTERN) || s.is(Blocks.BARREL)));
    }

    @Test
    void theSkipKeyJumpsTheOpeningToTheRoute() {
        assertEquals(1, TestWorld.run("/tremor depth enter"));
        inside();
        assertTrue(Depth.is(player.level()));
        // The clock is read right after entering, so the skip below must be what moves it past 77
        // seconds.
        assertTrue(clock() < 5, "the opening has just begun");

        NetworkRegistry.deliver(new TremorDepthSkipPayload(), false, player);
        TestWorld.tick(15);
        // Fifteen ticks is well under a second of game time, so a clock of 77 or more can only
        // come from the skip.
        assertTrue(clock() >= 77, "skipped to the route");
    }

    @Test
    void theUvKeyTurnsTheLampUltravioletAndDrainsItsChargeUntilLetGo() {
        assertEquals(1, TestWorld.run("/tremor depth tunnels 7"));
        inside();
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(TremorItems.UV_LAMP.get()));
        TestWorld.tick(1); // play begins on the first tick inside

        // True is the key held down; the false payload below is the key let go.
        NetworkRegistry.deliver(new TremorUvPayload(true), false, player);
        TestWorld.tick(10);
        float held = UvLampItem.charge(player.getMainHandItem());
        assertTrue(held < 1, "ultraviolet drains the lamp");
        // Light blocks within 12 blocks of the player at level 12 or lower count as the beam.
        assertTrue(lights(player.blockPosition(), 12) > 0, "the beam lights the water at the ultraviolet's levels");

        NetworkRegistry.deliver(new TremorUvPayload(false), false, player);
        TestWorld.tick(10);
        assertEquals(0, lights(player.blockPosition(), 12));
        // After release the charge may move by at most 0.03 over ten ticks, so any further drain
        // would fail here.
        assertEquals(held, UvLampItem.charge(player.getMainHandItem()), 0.03);
    }

    @Test
    void theWallCommandRaisesAWallThatTheOilStains() {
        assertEquals(1, TestWorld.run("/tremor depth enter 48 scene"));
        inside();
        // Without gravity the player stays at the eye height the wall box is measured from.
        player.setNoGravity(true);
        try {
            player.setYRot(-90); // looking +x
            BlockPos eye = BlockPos.containing(player.getEyePosition());
            assertEquals(1, TestWorld.run("/tremor depth wall"));
            // The box is 2 blocks deep along x (7 to 8 ahead), 9 high (-4 to 4) and 13 wide (-6 to
            // 6): 13 * 9 * 2 = 234 blocks, every one of which must be stone.
            BlockPos a = eye.offset(7, -4, -6), b = eye.offset(8, 4, 6);
            assertEquals(13 * 9 * 2, count(depthLevel(), a, b, s -> s.is(Blocks.STONE)));
            TestWorld.tick(100);
            // After five seconds more than 20 of those 234 stone blocks must have turned to oil
            // mass.
            assertTrue(count(depthLevel(), a, b, s -> s.is(TremorBlocks.OIL_MASS.get())) > 20);
        } finally {
            player.setNoGravity(false);
        }
    }

    @Test
    void theCreatureSetOffByTheChaseCatchesThePlayerAndTheDepthLetsThemGo() {
        // Turns the readout on; home turns it off again after the test.
        TestWorld.run("/tremor status on");
        TestWorld.run("/tremor depth seed 7");
        assertEquals(1, TestWorld.run("/tremor depth enter"));
        inside();
        NetworkRegistry.deliver(new TremorDepthSkipPayload(), false, player);
        player.setNoGravity(true);
        try {
            // the chase starts once the route is laid, which may wait for another run's build (the player breathes meanwhile)
            waitFor(() -> {
                player.setAirSupply(player.getMaxAirSupply());
                // Retried each tick until the chase command reports 1, bounded by waitFor's 15
                // seconds.
                return TestWorld.run("/tremor depth chase 2") == 1;
            });
            TestWorld.tick(20);
            assertTrue(said("/tremor depth status").contains("the creature"));
            // Up to 1200 ticks of chat, stopping early on the tick the player is out of the depth.
            String chat = whileInDepth(1200);
            assertEquals(Level.OVERWORLD, player.level().dimension());
            assertTrue(chat.contains("The Depth swallowed you"), chat);
        } finally {
            player.setNoGravity(false);
        }
    }

    @Test
    void inTheTunnelsTheOilSetsOffAndTakesThePlayer() {
        TestWorld.run("/tremor status on");
        assertEquals(1, TestWorld.run("/tremor depth tunnels 7"));
        inside();
        assertEquals(1, TestWorld.run("/tremor depth way 5"));
        String chat = whileInDepth(800);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        // The readout line shows the phase was the tunnels when the oil struck, not some other
        // stage of the run.
        assertTrue(chat.contains("depth: TUNNELS"), chat);
        assertTrue(chat.contains("The oil took you"), chat);
    }

    @Test
    void aBarThatHasNotGrownLeavesTheDeadEndOffItsCrossingOpen() {
        assertEquals(1, TestWorld.run("/tremor depth tunnels 7"));
        inside();
        Matcher hole = find(HOLE, said("/tremor depth status"));
        assertEquals(1, TestWorld.run("/tremor depth way 5"));
        TestWorld.tick(5);
        // the far end of the first barred crossing's dead end: too far off the way for its bar to wake
        List<int[]> side = DepthTunnels.of(7).barred(1).get(0).side();
        // The last cell of the first barred crossing's side passage, in the tunnels' own grid.
        int[] tip = side.get(side.size() - 1);
        // Adding 0.5 on each axis aims at the cell's centre; worldPoint turns that point into an
        // offset from the mouth along the hole's facing, and the mouth's coordinates are added
        // when teleporting.
        double[] at = DepthTunnels.worldPoint(new int[] {i(hole, 4), i(hole, 5)}, tip[0] + 0.5, tip[1] + 0.5, tip[2] + 0.5);
        player.setNoGravity(true);
        try {
            for (int n = 0; n < 10; n++) { // held with its middle in the cell, whatever its pose
                // Lowering by half the bounding box height puts the player's middle, not the feet,
                // at the cell's centre, whatever the pose.
                player.teleportTo(i(hole, 1) + at[0], i(hole, 2) + at[1] - player.getBbHeight() / 2, i(hole, 3) + at[2]);
                player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                TestWorld.tick(1);
            }
            String status = said("/tremor depth status");
            // Still INSIDE after ten ticks in the cell means the bar did not close on the player
            // there.
            assertTrue(status.startsWith("Depth: INSIDE"), status);
        } finally {
            player.setNoGravity(false);
        }
    }

    @Test
    void climbingTheWayOutHandsThePlayerToTheBellysShore() {
        assertEquals(1, TestWorld.run("/tremor depth tunnels 7"));
        inside();
        assertEquals(1, TestWorld.run("/tremor depth way 3"));
        TestWorld.tick(2);
        assertEquals(1, TestWorld.run("/tremor depth climb"));
        // up the stairs, a step at a time, along the way the climb command faces
        var look = player.getLookAngle();
        // Picks the look's stronger horizontal axis as a unit step. Example: a look of (0.1, 0,
        // -0.9) gives ax = 0, az = -1; on a tie the step goes along z.
        int ax = Math.abs(look.x) > Math.abs(look.z) ? (int) Math.signum(look.x) : 0;
        int az = ax == 0 ? (int) Math.signum(look.z) : 0;
        // At most 40 rounds of 5 ticks, stopping as soon as the player has left the depth.
        for (int n = 0; n < 40 && Depth.is(player.level()); n++) {
            TestWorld.tick(5);
            BlockPos at = player.blockPosition();
            // The first four rounds, 20 ticks, only wait. After that the player steps up a block
            // when the block ahead is solid with air above it, and otherwise slides half a block
            // forward.
            if (n >= 4 && !depthLevel().getBlockState(at.offset(ax, 0, az)).isAir()
                    && depthLevel().getBlockState(at.offset(ax, 1, az)).isAir()) {
                player.teleportTo(player.getX() + ax, player.getY() + 1, player.getZ() + az);
            } else if (n >= 4) {
                player.teleportTo(player.getX() + ax * 0.5, player.getY(), player.getZ() + az * 0.5);
            }
        }
        TestWorld.tick(20);
        assertTrue(Wasteland.is(player.level()));
        // Leaving by the climb must start the belly ending at its shore stage.
        assertTrue(said("/tremor belly ending status").startsWith("Belly ending: SHORE"));
    }

    @Test
    void aSceneOnlyRunEndsAfterItsSeventySevenSecondsAndBringsThePlayerBack() {
        assertEquals(1, TestWorld.run("/tremor depth enter 48 scene"));
        inside();
        // Jumps the clock to just short of 77 seconds, so the 30 ticks below run past the scene's
        // end.
        assertEquals(1, TestWorld.run("/tremor depth at 76.9"));
        TestWorld.tick(30);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertTrue(said("/tremor depth status").startsWith("Depth: no event"));
    }

    @Test
    void leavingTheDepthByAnotherRoadTearsTheRunDown() {
        assertEquals(1, TestWorld.run("/tremor depth enter 48 scene"));
        inside();
        TestWorld.tick(10);
        BlockPos at = player.blockPosition();
        // Level 15 is the top light level, so every light block near the player counts.
        assertTrue(lights(at, 15) > 0, "the lamp and the beam light the water");
        // The dropped lamp is the item entity carrying the "tremor_depth_lamp" tag within 16
        // blocks of the player.
        List<ItemEntity> lamp = depthLevel().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(16),
                item -> item.getTags().contains("tremor_depth_lamp"));
        assertFalse(lamp.isEmpty());

        // A plain teleport, not the leave command, is the other road out.
        player.teleportTo(TestWorld.server.overworld(), 0.5, 64, 0.5, java.util.Set.of(), 0, 0);
        TestWorld.tick(5);
        assertTrue(said("/tremor depth status").startsWith("Depth: no event"));
        // Checks the old position in the depth level even though the player is now in the
        // overworld.
        assertEquals(0, lights(at, 15));
        assertTrue(lamp.get(0).isRemoved());
    }

    @Test
    void aKillingBlowInTheDepthEndsTheRunInsteadOfThePlayer() {
        assertEquals(1, TestWorld.run("/tremor depth enter 48 scene"));
        inside();
        // A blow of 1000 is far beyond the player's health, so the player stays alive at full
        // health only if the run takes the blow instead.
        player.hurt(player.damageSources().generic(), 1000);
        assertTrue(player.isAlive());
        assertEquals(player.getMaxHealth(), player.getHealth());
        TestWorld.tick(30);
        assertEquals(Level.OVERWORLD, player.level().dimension());
    }

    // ---- the wasteland -----------------------------------------------------------------------

    @Test
    void aNewWastelandChunkIsPaintedWithItsGroundAndRelief() {
        ServerLevel wasteland = TestWorld.server.getLevel(Wasteland.KEY);
        // Chunk (-90, 130) spans x -1440 to -1425 and z 2080 to 2095; every column's top at y 63
        // is checked.
        wasteland.getChunk(-90, 130); // far from every run; the generator alone lays flat ground up to y 63
        int relief = 0;
        for (BlockPos top : BlockPos.betweenClosed(-90 * 16, 63, 130 * 16, -90 * 16 + 15, 63, 130 * 16 + 15)) {
            BlockState ground = wasteland.getBlockState(top);
            assertTrue(ground.is(TremorBlocks.WASTELAND_GROUND.get())
                    || ground.is(TremorBlocks.WASTELAND_GROUND_PALE.get()), ground.toString());
            BlockState over = wasteland.getBlockState(top.above());
            // A column counts as relief when the block over y 63 is the same ground block or a
            // layer block.
            if (over.is(ground.getBlock()) || over.getBlock() instanceof WastelandLayerBlock) relief++;
        }
        // More than 128 of the chunk's 256 columns must rise.
        assertTrue(relief > 128, "most columns rise above the flat ground");
    }

    @Test
    void anItemDroppedInTheWastelandSinksIntoTheBelly() {
        assertEquals(1, TestWorld.run("/tremor wasteland enter"));
        TestWorld.tick(40);
        assertTrue(Wasteland.is(player.level()));
        // Counted first, since earlier tests may have left entries in the player's belly.
        int before = Belly.itemsOf(TestWorld.server, player.getUUID()).size();
        ItemEntity bread = player.drop(new ItemStack(Items.BREAD, 3), true);
        TestWorld.tick(30);
        assertTrue(bread.isRemoved());
        assertFalse(displays().isEmpty(), "shown sinking");
        var kept = Belly.itemsOf(TestWorld.server, player.getUUID());
        // Exactly one new entry, the whole stack of three bread.
        assertEquals(before + 1, kept.size());
        var last = kept.get(kept.size() - 1);
        assertTrue(last.stack().is(Items.BREAD) && last.stack().getCount() == 3);
        // Removes the new entry so later tests that count or search the belly start from the
        // earlier list.
        Belly.forget(TestWorld.server, last);
    }

    @Test
    void oilBreaksAFallButDrownsWhoeverHasTheirEyesInIt() {
        ServerLevel level = TestWorld.server.overworld();
        BlockPos pool = new BlockPos(20, 62, 20);
        // Both blocks are saved first and put back in the finally, whether the test passes or not.
        BlockState bottom = level.getBlockState(pool), top = level.getBlockState(pool.above());
        try {
            level.setBlock(pool, TremorBlocks.OIL.get().defaultBlockState(), 3);
            level.setBlock(pool.above(), TremorBlocks.OIL.get().defaultBlockState(), 3);
            player.teleportTo(20.5, 80, 20.5);
            // Ticks until the player is down at the pool's bottom block, at most 100 ticks, from a
            // start 18 blocks above it.
            for (int i = 0; i < 100 && player.getY() > pool.getY(); i++) {
                TestWorld.tick(1);
            }
            assertEquals(pool.getY(), player.getY());
            // The message is what a failure shows: the fall into oil did hurt.
            assertEquals(player.getMaxHealth(), player.getHealth(), "the fall into oil hurt");
            TestWorld.tick(100);
            // Standing on y 62, the eyes are in the oil at y 63, so over 100 ticks air must drop
            // by more than 90.
            assertTrue(player.getAirSupply() < player.getMaxAirSupply() - 90, "air " + player.getAirSupply());
        } finally {
            level.setBlock(pool.above(), top, 3);
            level.setBlock(pool, bottom, 3);
        }
    }

    @Test
    void aPearlLandingOnTheWastelandIsEatenInsteadOfCarryingThePlayer() {
        assertEquals(1, TestWorld.run("/tremor wasteland enter"));
        TestWorld.tick(40);
        var from = player.position();
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_PEARL));
        // Yaw -90 looks along +x and pitch 20 tilts down, so the pearl lands nearby on the
        // wasteland.
        player.setYRot(-90);
        player.setXRot(20);
        player.gameMode.useItem(player, player.serverLevel(), player.getMainHandItem(), net.minecraft.world.InteractionHand.MAIN_HAND);
        // The first pearl within two blocks of the player is the one just thrown.
        ThrownEnderpearl pearl = player.serverLevel().getEntitiesOfClass(ThrownEnderpearl.class, player.getBoundingBox().inflate(2)).get(0);
        // Up to 20 rounds of 2 ticks for the pearl to land.
        for (int n = 0; n < 20 && !pearl.isRemoved(); n++) {
            TestWorld.tick(2);
        }
        assertTrue(pearl.isRemoved());
        // The player must stay within half a block of where they threw it.
        assertTrue(player.position().distanceTo(from) < 0.5, "not carried");
        assertTrue(displays().stream().anyMatch(d -> d instanceof Display.BlockDisplay), "a hill of ground eats it");
    }

    @Test
    void theBellyEndingGivesBackWhatItKeptFromShoreCachesThenBringsThePlayerHomeUpAColumnOfOil() {
        ServerLevel home = TestWorld.server.overworld();
        // The block under the player's feet at home, saved to check the oil column is put back
        // after.
        BlockPos under = BlockPos.containing(player.position()).below();
        BlockState ground = home.getBlockState(under);
        // Five diamonds go into the belly beforehand; the ending should hand them back from a
        // cache.
        Belly.keep(player.serverLevel(), new ItemStack(Items.DIAMOND, 5), player.getUUID());
        TestWorld.run("/tremor belly ending seed 5");
        assertEquals(1, TestWorld.run("/tremor belly ending"));
        waitFor(() -> said("/tremor belly ending status").startsWith("Belly ending: SHORE"));
        assertTrue(Wasteland.is(player.level()));

        assertEquals(1, TestWorld.run("/tremor belly ending cache near"));
        var look = player.getLookAngle(); // 3.5 blocks short of an unopened cache, facing it
        double flat = Math.hypot(look.x, look.z);
        // Dividing by the horizontal length gives a flat unit step. Example: a look of (0.6, -0.8,
        // 0) has flat = 0.6, moving 3.5 blocks along x and none along y.
        player.teleportTo(player.getX() + look.x / flat * 3.5, player.getY(), player.getZ() + look.z / flat * 3.5);
        TestWorld.tick(100);
        assertEquals(5, player.getInventory().countItem(Items.DIAMOND));
        // Exactly five diamonds in hand and none left in the belly.
        assertTrue(Belly.itemsOf(TestWorld.server, player.getUUID()).stream().noneMatch(k -> k.stack().is(Items.DIAMOND)));

        assertEquals(1, TestWorld.run("/tremor belly ending leave"));
        TestWorld.tick(30);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertTrue(home.getBlockState(under).is(TremorBlocks.OIL.get()), "she comes up through the oil");
        // her client lifts her out and holds her on the column's top, which is restored once she is clear of it
        player.teleportTo(player.getX(), under.getY() + 1.04, player.getZ());
        player.setDeltaMovement(0, 0, 0);
        player.setNoGravity(true);
        TestWorld.tick(40);
        player.setNoGravity(false);
        // The saved ground must be back once the player has stayed clear of the column for 40
        // ticks.
        assertEquals(ground, home.getBlockState(under));
        waitFor(() -> said("/tremor belly ending status").startsWith("Belly ending: none"));
        // The block at the player's feet must be air, so the player stands on the ground and not
        // inside it.
        assertTrue(home.getBlockState(player.blockPosition()).isAir(), "she stands on the ground, not in it");
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Ticks until the player's run is inside the depth; a run may wait out another's build gap (2.5 s). */
    private static void inside() {
        waitFor(() -> said("/tremor depth status").startsWith("Depth: INSIDE"));
    }

    /**
     * The deadline is 15 seconds of wall time, not a tick count. The check runs before each tick,
     * so a condition already true costs no ticks, and a 2 ms sleep lets real time pass between
     * ticks. An interrupt becomes an AssertionError so the test fails rather than going on.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        long until = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < until, "timed out");
            TestWorld.tick(1);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ticks while the player is in the depth, at most n ticks, and returns all that was said to them. */
    private static String whileInDepth(int n) {
        StringBuilder said = new StringBuilder();
        for (int k = 0; k < n && Depth.is(player.level()); k++) {
            player.connection.sent.clear(); // the connection keeps only its last 256 packets
            TestWorld.tick(1);
            // Adds only this tick's chat, since the packets were cleared just before it.
            said.append(chat());
        }
        return said.toString();
    }

    private static ServerLevel depthLevel() {
        return TestWorld.server.getLevel(Depth.KEY);
    }

    /** Runs a command and returns what it said to the player. */
    private static String said(String command) {
        // Cleared first so the returned text holds only what this command caused.
        player.connection.sent.clear();
        TestWorld.run(command);
        return chat();
    }

    private static String chat() {
        StringBuilder out = new StringBuilder();
        for (var p : player.connection.sent) {
            // Only system chat packets are read; each message is followed by a newline, so a
            // status spanning several messages reads as several lines.
            if (p instanceof ClientboundSystemChatPacket c) out.append(c.content().getString()).append('\n');
        }
        return out.toString();
    }

    private static double clock() {
        // Fails through find when the status does not match, for example when no run is inside.
        return Double.parseDouble(find(CLOCK, said("/tremor depth status")).group(1));
    }

    private static Matcher find(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        // The text is the failure message, so a failed match shows the whole status; the returned
        // matcher holds its first match for the group reads.
        assertTrue(m.find(), text);
        return m;
    }

    private static int i(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    private static double d(Matcher m, int group) {
        return Double.parseDouble(m.group(group));
    }

    private static int count(ServerLevel level, BlockPos a, BlockPos b, Predicate<BlockState> what) {
        int n = 0;
        // betweenClosed includes both corners and orders them itself, so the corners may come in
        // any order.
        for (BlockPos pos : BlockPos.betweenClosed(a, b)) {
            if (what.test(level.getBlockState(pos))) n++;
        }
        return n;
    }

    private static BarrelBlockEntity barrel(ServerLevel level, BlockPos a, BlockPos b) {
        for (BlockPos pos : BlockPos.betweenClosed(a, b)) {
            // Returns the first barrel found in the box's iteration order, or null when there is
            // none.
            if (level.getBlockState(pos).is(Blocks.BARREL) && level.getBlockEntity(pos) instanceof BarrelBlockEntity e) {
                return e;
            }
        }
        return null;
    }

    /** Light blocks near a point at or below a level. */
    private static int lights(BlockPos near, int atMost) {
        // Searches a 25-block cube around the point in the depth level, whichever level the player
        // is in.
        return count(depthLevel(), near.offset(-12, -12, -12), near.offset(12, 12, 12),
                s -> s.is(Blocks.LIGHT) && s.getValue(LightBlock.LEVEL) <= atMost);
    }

    private static List<Display> displays() {
        // Looks in the player's current level, in a box reaching 24 blocks round the player's
        // block, and copies the result into a new list.
        return new ArrayList<>(player.serverLevel().getEntitiesOfClass(Display.class,
                new AABB(player.blockPosition()).inflate(24)));
    }
}
