/*
 * Drives the booted server through the mod's commands and handlers. Each test runs commands as the
 * one test player, ticks the server a fixed number of times, and then reads the result from the
 * hollow event, the world's blocks and entities, the inventory, or the chat text collected by
 * told. Before each test, remember records the position and mark count and turns the master switch
 * off. After each test, putBack leaves any open hollow, turns the switch back on and returns the
 * player. Tests that dig into the overworld or make lairs and caches undo that in their own
 * finally blocks, because every test shares one server and one player.
 */
package tremor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import tremor.block.TremorBlocks;
import tremor.depth.Slides;
import tremor.hollow.HollowEvent;
import tremor.hollow.HollowManager;
import tremor.hollow.Marks;
import tremor.hollow.Seam;
import tremor.hollow.level.CellKey;
import tremor.hollow.level.EscapeTunnel;
import tremor.hollow.level.HollowLevels;
import tremor.hollow.level.VoxelGrid;

/** The hollow's other endings, hearts and rules, the careful pull, marks, and the lairs in the world. */
class HollowLairJobsTest {
    /**
     * The position the player held when the test began, so putBack can return them there; some
     * tests also teleport back to it.
     */
    private Vec3 home;
    /**
     * The mark count before the test. The edge test expects one more than this and the defeat test
     * expects no change; putBack sets it back either way.
     */
    private int marks;

    @BeforeAll
    static void boot() throws Exception {
        // TestWorld.boot returns early once a server exists, so this class and TremorServerTest
        // run against the same server and player.
        TestWorld.boot();
    }

    /** No tremor comes by itself and no lair forms by itself while a test runs: the master switch is off. */
    @BeforeEach
    void remember() {
        home = TestWorld.player.position();
        marks = Marks.of(TestWorld.player);
        TestWorld.run("/gamerule doTremor false");
    }

    @AfterEach
    void putBack() {
        var player = TestWorld.player;
        // A hollow is left only while an event is still held for the player, for example after the
        // heart test, which ends with no outcome.
        if (HollowManager.event(player) != null) {
            TestWorld.run("/tremor hollow leave");
        }
        // Runs after every test, including those that forced seam, so the next test starts with
        // draw forced.
        TestWorld.run("/tremor events force draw");
        TestWorld.run("/gamerule doTremor true");
        player.removeAllEffects();
        Marks.set(player, marks);
        player.teleportTo(TestWorld.server.overworld(), home.x, home.y, home.z, 0, 0);
        // Velocity and fall distance are cleared along with the teleport so that a throw or a drop
        // from an earlier test does not carry over as motion or fall damage.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        TestWorld.tick(2);
    }

    /** The blocks of a box round a spot, put back as they were after a test dug into the ground there. */
    private record Snapshot(ServerLevel level, BlockPos min, BlockState[] states, int w, int h) {
        /**
         * The box spans across blocks on each side, down blocks below and three above, so h = down
         * + 4. Index i stores x as i % w, z as i / w % w and y as i / w / w. With across 9 and
         * down 9, w is 19 and h is 13, which gives 4693 states from at − (9, 9, 9) up to three
         * blocks above at.
         */
        static Snapshot of(ServerLevel level, BlockPos at, int across, int down) {
            BlockPos min = at.offset(-across, -down, -across);
            int w = 2 * across + 1, h = down + 4;
            BlockState[] states = new BlockState[w * w * h];
            for (int i = 0; i < states.length; i++) {
                states[i] = level.getBlockState(min.offset(i % w, i / w / w, i / w % w));
            }
            return new Snapshot(level, min, states, w, h);
        }

        void restore() {
            for (int i = 0; i < states.length; i++) {
                // Flag 2 sends each change to clients without notifying neighbours, so the
                // half-restored box does not react to itself while it is being put back.
                level.setBlock(min.offset(i % w, i / w / w, i / w % w), states[i], 2);
            }
        }
    }

    /** Into a hollow of this many hearts, ticked until the player stands in its drawn level. */
    private static HollowEvent enter(int hearts) {
        // The command reports 1 when it starts a hollow. The event exists at once, but it only
        // runs after the level is drawn, so the loop waits up to 200 ticks (ten seconds at 20 a
        // second).
        assertEquals(1, TestWorld.run("/tremor hollow enter " + hearts));
        HollowEvent event = HollowManager.event(TestWorld.player);
        for (int i = 0; i < 200 && !event.running(); i++) {
            TestWorld.tick(1);
        }
        assertTrue(event.running());
        return event;
    }

    @Test
    void overTheEdgeThePlayerIsMarkedAndThrownUpOutOfTheGroundAWayOff() {
        var player = TestWorld.player;
        HollowEvent event = enter(1);
        Vec3 from = event.fromPos();
        // Puts the player radius − 1 blocks east of the centre block's corner, inside the hollow's
        // level; one tick is enough for the edge outcome.
        player.teleportTo(event.level(), event.center().getX() + event.radius() - 1, player.getY(),
                event.center().getZ() + 0.5, 0, 0);
        TestWorld.tick(1);

        assertEquals(HollowEvent.Outcome.EDGE, event.outcome());
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(marks + 1, Marks.of(player));
        TestWorld.tick(45);
        // Horizontal distance from where the player was taken. After 45 ticks they must have come
        // out 7 to 15 blocks away and still be slow-falling, and 40 ticks later they must be on
        // the ground.
        double off = Math.hypot(player.getX() - from.x, player.getZ() - from.z);
        assertTrue(off >= 7 && off <= 15, "came out " + off + " blocks off");
        assertTrue(player.hasEffect(MobEffects.SLOW_FALLING));
        TestWorld.tick(40);
        assertTrue(player.onGround());
    }

    @Test
    void aBlockMinedInARunningHollowDropsNothing() {
        var player = TestWorld.player;
        HollowEvent event = enter(1);
        BlockPos under = player.blockPosition().below();
        assertTrue(player.gameMode.destroyBlock(under));
        // Any item would land within two blocks of the mined block, so an empty box around it
        // shows that nothing dropped.
        assertTrue(event.level().getEntitiesOfClass(ItemEntity.class, new AABB(under).inflate(2)).isEmpty(), "it dropped");
    }

    @Test
    void aDefeatLeavesACraterWhereThePlayerWasTakenAndLeavesThemInTheDark() {
        var player = TestWorld.player;
        ServerLevel overworld = TestWorld.server.overworld();
        player.teleportTo(overworld, 300.5, 64, 300.5, 0, 0);
        // The block under the player's feet at 300.5, 64, 300.5. The snapshot of 9 across and 9
        // down covers x and z from 291 to 309 and y from 54 to 66, which holds the crater checked
        // below.
        BlockPos ground = new BlockPos(300, 63, 300);
        var saved = Snapshot.of(overworld, ground, 9, 9);
        try {
            HollowEvent event = enter(1);
            TestWorld.run("/tremor hollow outcome defeat");
            assertEquals(HollowEvent.Outcome.DEFEAT, event.outcome());
            assertEquals(Level.OVERWORLD, player.level().dimension());
            assertEquals(300.5, player.getX(), 1e-6);
            assertTrue(player.isAlive());
            assertTrue(player.hasEffect(MobEffects.DARKNESS));
            // Unlike going over the edge, a defeat adds no mark.
            assertEquals(marks, Marks.of(player));
            TestWorld.tick(200);
            assertTrue(overworld.getBlockState(ground).isAir());
            assertTrue(overworld.getBlockState(ground.below(3)).isAir());
        } finally {
            // Another 200 ticks before the restore let whatever is still forming finish, so the
            // old blocks are not dug out again after they are put back.
            TestWorld.tick(200);
            saved.restore();
        }
    }

    @Test
    void aBrokenHeartStopsBeatingGrantsTimeAndOpensTheWayOut() {
        // A hollow of two hearts is entered with seam forced; its level description reads shut
        // until a heart breaks and open afterwards.
        TestWorld.run("/tremor events force seam");
        HollowEvent event = enter(2);
        assertEquals(2, event.hearts().size());
        assertTrue(HollowLevels.describe(event).contains("shut"));
        double seconds = event.seconds();
        BlockPos heart = event.hearts().get(0);

        assertTrue(TestWorld.player.gameMode.destroyBlock(heart));
        // 25 ticks for the break to register: one heart is left, the broken count is 1, and 12
        // seconds are added to the clock.
        TestWorld.tick(25);

        assertEquals(1, event.hearts().size());
        assertFalse(event.isHeart(heart));
        assertEquals(1, event.broken());
        assertEquals(seconds + 12, event.seconds(), 1e-6);
        assertTrue(HollowLevels.describe(event).contains("open"));
        assertNull(event.outcome());
    }

    @Test
    void whenTheTimeRunsOutTheFloorTakesThePlayerUnlessAHeartIsBrokenInTime() {
        var player = TestWorld.player;
        ServerLevel overworld = TestWorld.server.overworld();
        player.teleportTo(overworld, -300.5, 64, 300.5, 0, 0);
        // The player stands at x −300.5, so the block under them is at −301.
        var saved = Snapshot.of(overworld, new BlockPos(-301, 63, 300), 9, 9);
        try {
            TestWorld.run("/tremor events force seam");
            HollowEvent event = enter(2);
            // Converts the hollow's seconds to ticks at 20 a second and runs 30 ticks past that,
            // by which point the floor must have sunk to half (0.5 ± 0.05).
            TestWorld.tick((int) Math.ceil(event.seconds() * 20) + 30);
            assertEquals(0.5, event.sink(), 0.05);

            assertTrue(player.gameMode.destroyBlock(event.hearts().get(0)));
            // Breaking a heart after the time has run out still brings the sink back to 0 within
            // 40 ticks, with no outcome yet.
            TestWorld.tick(40);
            assertEquals(0, event.sink());
            assertNull(event.outcome());

            // The 12 seconds the heart granted are 240 ticks, plus 70 to spare. When that runs out
            // too, the floor takes the player as a defeat with this reason.
            TestWorld.tick(12 * 20 + 70);
            assertEquals(HollowEvent.Outcome.DEFEAT, event.outcome());
            assertEquals("the time ran out", event.why());
            assertEquals(Level.OVERWORLD, player.level().dimension());
        } finally {
            TestWorld.tick(200);
            saved.restore();
        }
    }

    @Test
    void theWayOutOfAHollowRunsOverItsEdgeWhicheverWayItHeads() {
        // Over the edge is across the square box: the larger of x and z from the middle (HollowManager.EDGE).
        int radius = HollowManager.RADIUS;
        // Sixteen seeds plan tunnels in a grid that spans the hollow's radius across and y 60 to
        // 68.
        for (long seed = 0; seed < 16; seed++) {
            var rock = new VoxelGrid(-radius, 60, -radius, radius, 68, radius);
            var tunnel = EscapeTunnel.plan(rock, 0.5, 0.5, 64, radius, seed, Set.of());
            // Measures how far the cells carved at y 64 reach, as the larger of |x| and |z|. An
            // empty carve gives 0 and fails.
            int across = tunnel.carve().stream().filter(c -> CellKey.y(c) == 64)
                    .mapToInt(c -> Math.max(Math.abs(CellKey.x(c)), Math.abs(CellKey.z(c)))).max().orElse(0);
            // across is a whole number, so a bound half a block under radius − 1 passes radius − 1
            // and fails radius − 2.
            assertTrue(across >= radius - 1.5, "seed " + seed + ": the way out ends " + across + " across");
        }
    }

    @Test
    void whatIsDroppedInTheHollowIsGivenBackOnceThePlayerIsHome() {
        var player = TestWorld.player;
        HollowEvent event = enter(1);
        var dropped = new ItemEntity(event.level(), event.center().getX() + 0.5, event.center().getY(),
                event.center().getZ() + 0.5, new ItemStack(Items.DIAMOND, 3));
        assertTrue(event.level().addFreshEntity(dropped));
        int before = player.getInventory().countItem(Items.DIAMOND);
        try {
            TestWorld.run("/tremor hollow leave");
            TestWorld.tick(2);
            assertTrue(dropped.isRemoved());
            assertEquals(before + 3, player.getInventory().countItem(Items.DIAMOND));
        } finally {
            // Takes back the three diamonds the test gave, also searching the crafting grid, so
            // the count check in later runs starts from the same inventory.
            player.getInventory().clearOrCountMatchingItems(s -> s.is(Items.DIAMOND), 3, player.inventoryMenu.getCraftSlots());
        }
    }

    @Test
    void aCacheIsPulledOutCarefullyByALookThatFollowsItsSeam() {
        var player = TestWorld.player;
        ServerLevel level = player.serverLevel();
        // A yaw of 180 faces north, where the cache command puts the cache two blocks ahead. The
        // player hits its south face, which is also the face the seam is seeded from.
        player.teleportTo(level, home.x, home.y, home.z, 180, 0);
        TestWorld.run("/tremor hollow careful on");
        TestWorld.run("/tremor hollow cache");
        BlockPos cache = player.blockPosition().north(2);
        try {
            assertTrue(level.getBlockState(cache).is(TremorBlocks.RUBBLE_CACHE.get()));
            int side = Direction.SOUTH.get3DDataValue();
            long seed = Seam.seed(cache.asLong(), side);
            // The first stage of the pull is expected 10 ticks after the break starts.
            long start = level.getGameTime() + 10;
            player.gameMode.handleBlockBreakAction(cache, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    Direction.SOUTH, level.getMaxBuildHeight(), 0);
            int stage = 0;
            // Each stage lasts 34 ticks and the next starts 10 ticks later. From the break, the
            // stages end at +44, +88, +132 and +176, so all four fit in the 200 ticks.
            for (int i = 0; i < 200 && stage < 4; i++) {
                // now is the game time the next tick will run at, because the look set here is
                // only read during that tick.
                long now = level.getGameTime() + 1;
                if (now - start >= 34) {
                    stage++;
                    start = now + 10;
                } else if (now - 2 >= start) {
                    // The aim runs two ticks behind the stage's clock, at a fraction of its 34
                    // ticks, and goes to the seam head's point on the south face. No aim is set in
                    // the gaps between stages.
                    double[] head = Seam.head(Seam.rows(seed, stage), stage, (now - 2 - start) / 34.0);
                    double[] at = Seam.point(cache.getX(), cache.getY(), cache.getZ(), side, head[0], head[1], 0);
                    Vec3 eye = player.getEyePosition();
                    double dx = at[0] - eye.x, dy = at[1] - eye.y, dz = at[2] - eye.z;
                    // Turns the offset from the eye into the game's angles: yaw from atan2(−dx,
                    // dz) and pitch as the negative elevation above the horizontal.
                    player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                    player.setXRot((float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))));
                }
                TestWorld.tick(1);
            }
            assertEquals(4, stage);
            assertTrue(level.getBlockState(cache).isAir());
            // What it held spills where it stood; the cache itself drops nothing.
            var spilled = new TreeMap<String, Integer>();
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(cache).inflate(2))) {
                // Adds up the spilled counts by item name, so stacks split across several entities
                // still compare equal to the expected totals.
                spilled.merge(item.getItem().getItem().toString(), item.getItem().getCount(), Integer::sum);
            }
            assertEquals(Map.of(Items.BREAD.toString(), 5, Items.TORCH.toString(), 12,
                    Items.IRON_INGOT.toString(), 3), spilled);
        } finally {
            level.getEntitiesOfClass(ItemEntity.class, new AABB(cache).inflate(2)).forEach(ItemEntity::discard);
            TestWorld.run("/tremor hollow careful off");
            level.setBlock(cache, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void aLookOffTheSeamSlipsThePullBackLoudlyAndTheCacheStays() {
        var player = TestWorld.player;
        ServerLevel level = player.serverLevel();
        // A pitch of −90 looks straight up and is never moved, so the look never follows the seam.
        player.teleportTo(level, home.x, home.y, home.z, 180, -90);
        TestWorld.run("/tremor hollow careful on");
        TestWorld.run("/tremor hollow cache");
        BlockPos cache = player.blockPosition().north(2);
        try {
            // Clears earlier sounds so the check below only sees sounds made by this pull.
            level.sounds.clear();
            player.gameMode.handleBlockBreakAction(cache, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    Direction.SOUTH, level.getMaxBuildHeight(), 0);
            TestWorld.tick(200);
            assertTrue(level.getBlockState(cache).is(TremorBlocks.RUBBLE_CACHE.get()));
            assertTrue(level.sounds.stream().anyMatch(s -> s.contains("suspicious_gravel")), level.sounds.toString());
        } finally {
            TestWorld.run("/tremor hollow careful off");
            level.setBlock(cache, Blocks.AIR.defaultBlockState(), 3);
            level.getEntitiesOfClass(ItemEntity.class, new AABB(cache).inflate(2)).forEach(ItemEntity::discard);
        }
    }

    @Test
    void theHollowTakesAPlacedBlockOnlyIntoItsBoxAndNeverOneOfItsOwn() {
        HollowEvent event = enter(1);
        BlockPos inside = event.center().above(2);
        BlockPos outside = event.center().east(event.radius() + 4);
        // A stone placed radius + 4 east of the centre lies outside the box and is refused; the
        // hollow's own heart block is refused even inside it.
        assertFalse(place(outside, Blocks.STONE.defaultBlockState()));
        assertFalse(place(inside, TremorBlocks.HEART_NODE.get().defaultBlockState()));
        assertTrue(place(inside, Blocks.STONE.defaultBlockState()));
    }

    /** A block set by the player, as the game asks its listeners first; whether nobody refused it. */
    private static boolean place(BlockPos pos, BlockState state) {
        var player = TestWorld.player;
        // post hands back the event after every listener has seen it; a cancelled event is a
        // refused placement.
        return !NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player.level(), pos, state,
                player.level().getBlockState(pos.below()), player)).isCanceled();
    }

    @Test
    void marksAreSetAndReadByCommandAndOutliveThePlayersDeath() {
        assertEquals(1, TestWorld.run("/tremor marks Tester set 3"));
        assertEquals(3, TestWorld.run("/tremor marks"));
        // A count of −1 is refused with result 0, and the mark count stays 3.
        assertEquals(0, TestWorld.run("/tremor marks Tester set -1"));

        // respawn hands back a new player object, so it replaces TestWorld.player; later commands
        // and putBack then act on the respawned player.
        TestWorld.player = TestWorld.server.getPlayerList().respawn(TestWorld.player, false);
        assertEquals(3, TestWorld.run("/tremor marks"));
    }

    @Test
    void aPlayerTakenWholeIntoTheTrialWhoDoesNotWinLeavesALairWhereTheyWereTaken() {
        var player = TestWorld.player;
        player.teleportTo(TestWorld.server.overworld(), -600.5, 64, -600.5, 0, 0);
        try {
            assertEquals(1, TestWorld.run("/tremor wasteland enter depth"));
            TestWorld.tick(20);
            // The player at −600.5 stands on block −601 at y 64. Entering the depth trial whole
            // leaves a pool there at once, which grows into stage 1 once they leave without
            // winning.
            assertTrue(told("/tremor lair list").contains("at -601 64 -601: a pool"));
            TestWorld.run("/tremor wasteland leave");
            TestWorld.tick(120);
            assertTrue(told("/tremor lair list").contains("at -601 64 -601: stage 1 of "));

            TestWorld.run("/tremor lair end");
            TestWorld.tick(120);
            String list = told("/tremor lair list");
            // After the end command, no active lair line is left, only the cleansed record for the
            // spot.
            assertFalse(list.contains("Lair #"), list);
            assertTrue(list.contains("Cleansed in minecraft:overworld round -601 -601"), list);
        } finally {
            TestWorld.run("/tremor lair clear");
        }
    }

    @Test
    void aPlayerGrippedByALairThatIsClearedSinksIntoTheNextOne() {
        var player = TestWorld.player;
        ServerLevel level = TestWorld.server.overworld();
        try {
            // gripped at the oil's top by the first lair when all are cleared, then sunk deep in the next
            for (double under : new double[] {0.5, 2.5}) {
                player.teleportTo(level, -700.5, 64, -700.5, 0, 0);
                TestWorld.run("/tremor lair make 7");
                TestWorld.run("/tremor lair grow");
                player.teleportTo(level, -730.5, 64, -700.5, 0, 0);
                TestWorld.tick(30);
                // 64 − under puts the player 0.5 into the oil on the first pass and 2.5 on the
                // second. Only the first pass clears all lairs after the grip, so the final list
                // holds the second lair with its one player.
                player.teleportTo(level, -700.5, 64 - under, -700.5, 0, 0);
                TestWorld.tick(3);
                if (under < 1) {
                    TestWorld.run("/tremor lair clear");
                }
            }
            assertTrue(told("/tremor lair list").endsWith("1 of its players in the trial"));
        } finally {
            // cleared first, so the player left in its oil is not taken again
            TestWorld.run("/tremor lair clear");
            TestWorld.run("/tremor wasteland leave");
            TestWorld.tick(2);
            TestWorld.run("/tremor lair clear");
        }
    }

    @Test
    void theGeneratedLairIsCheckedAgainstItsPlanAndFlownOver() {
        var player = TestWorld.player;
        TestWorld.tick(40);
        String check = told("/tremor lairgen check");
        // Requires at least one open air cell, and no blocked cell other than the socket or a
        // cache's. The last word of the text is the path of the written plan.
        assertTrue(check.matches("(?s)Lair #\\d+ \\(seed -?\\d+\\): [1-9]\\d* of \\d+ cells of its air open in the world, "
                + "\\d+ not loaded, \\d+ blocked, 0 of them not the socket nor a cache's \\{}; plan .*"), check);
        assertTrue(Files.isRegularFile(Path.of(check.substring(check.lastIndexOf(' ') + 1))));

        assertEquals(1, TestWorld.run("/tremor lairgen go"));
        assertEquals(200, player.getY(), 1e-6);
        // The player's y is already 200, so this compares the horizontal distance squared with 160
        // squared.
        assertTrue(player.distanceToSqr(home.x, 200, home.z) < 160 * 160);
    }

    @Test
    void aWorldLairMadeByCommandIsCarvedAndSleepsRoundItsHeart() throws Exception {
        var player = TestWorld.player;
        ServerLevel level = player.serverLevel();
        player.teleportTo(level, 2000.5, 64, 2000.5, 0, 0);
        TestWorld.tick(2);
        try {
            // The last argument, 42, goes to the make command as given. The lair reads as being
            // carved at once and as asleep after 100 ticks.
            assertEquals(1, TestWorld.run("/tremor worldlair make 2000 64 2000 42"));
            assertTrue(lair("mouth at 2000 64 2000").contains("being carved"));
            TestWorld.tick(100);
            String lair = lair("mouth at 2000 64 2000");
            assertTrue(lair.contains(": asleep,"), lair);
            // Pulls the three numbers after "heart at" out of the lair's line. If they are
            // missing, the line comes back unchanged and parseInt throws, failing the test.
            var heart = lair.replaceAll(".*heart at (-?\\d+), (-?\\d+), (-?\\d+):.*", "$1 $2 $3").split(" ");
            assertTrue(level.getBlockState(new BlockPos(Integer.parseInt(heart[0]), Integer.parseInt(heart[1]),
                    Integer.parseInt(heart[2]))).is(TremorBlocks.LAIR_HEART.get()));
        } finally {
            player.teleportTo(level, home.x, home.y, home.z, 0, 0);
            TestWorld.tick(2);
            // The player is moved home and ticked first, so nobody is near the lair when it is
            // forgotten.
            forgetWorldLair(level, 2000, 2000);
        }
    }

    @Test
    void aWorldLairIsRaidedItsNodeCarriedOutAndItClosesShutForGood() {
        var player = TestWorld.player;
        ServerLevel level = player.serverLevel();
        TestWorld.tick(40);
        assertEquals(1, TestWorld.run("/tremor worldlair go"));
        try {
            TestWorld.tick(5);
            assertEquals(1, TestWorld.run("/tremor worldlair raid"));
            TestWorld.tick(5);
            assertTrue(told("/tremor worldlair list").contains(": raid,"));
            // The skip command must report a positive result, after which the raided lair reads as
            // loose.
            assertTrue(TestWorld.run("/tremor worldlair skip 3600") > 0);
            TestWorld.tick(5);
            assertTrue(told("/tremor worldlair list").contains(": loose,"));

            // The node fell out of the heart; the player walks onto it and picks it up.
            ItemEntity node = level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(12)).get(0);
            player.teleportTo(level, node.getX(), node.getY(), node.getZ(), 0, 0);
            // 25 ticks standing on the node let it be picked up, which moves the lair on to
            // escape.
            TestWorld.tick(25);
            assertTrue(node.isRemoved());
            assertTrue(told("/tremor worldlair list").contains(": escape,"));

            TestWorld.run("/tremor worldlair go mouth");
            TestWorld.tick(20);
            String lair = told("/tremor worldlair list");
            assertTrue(lair.contains(": closing,") && lair.endsWith("cleansed 10.0 days more, won: shut for good"), lair);
        } finally {
            TestWorld.run("/tremor worldlair reset");
            TestWorld.tick(2);
            var inventory = player.getInventory();
            // Removes every stack of node items from every slot, so the node carried out does not
            // stay with the shared player.
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                if (inventory.getItem(i).is(TremorBlocks.NODE_ITEM.get())) {
                    inventory.setItem(i, ItemStack.EMPTY);
                }
            }
        }
    }

    @Test
    void aVeinOfALivingLairBrokenByAPlayerComesBack() {
        var player = TestWorld.player;
        ServerLevel level = player.serverLevel();
        TestWorld.tick(40);
        assertEquals(1, TestWorld.run("/tremor worldlair go"));
        TestWorld.tick(5);
        BlockPos at = player.blockPosition();
        BlockPos vein = BlockPos.betweenClosedStream(at.offset(-8, -8, -8), at.offset(8, 8, 8))
                .filter(p -> level.getBlockState(p).is(TremorBlocks.LAIR_VEIN.get()))
                .findFirst().orElseThrow().immutable();
        BlockState was = level.getBlockState(vein);

        // destroyBlock reports false, yet the vein is gone afterwards. After 60 ticks the very
        // same state is back, with no drops within three blocks.
        assertFalse(player.gameMode.destroyBlock(vein));
        assertFalse(level.getBlockState(vein).is(TremorBlocks.LAIR_VEIN.get()));
        TestWorld.tick(60);
        assertEquals(was, level.getBlockState(vein));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(vein).inflate(3)).isEmpty());

        // Broken again just as the server stops: it is back before the world is saved.
        assertFalse(player.gameMode.destroyBlock(vein));
        // Calls the stopping handler directly, which puts the broken vein back at once, without
        // any ticks.
        Slides.onServerStopping(new ServerStoppingEvent(TestWorld.server));
        assertTrue(level.getBlockState(vein).is(TremorBlocks.LAIR_VEIN.get()));
    }

    /** The line the world lair list gives for the lair whose line holds this text. */
    private static String lair(String which) {
        for (String line : told("/tremor worldlair list").split("\n")) {
            if (line.contains(which)) {
                return line;
            }
        }
        // An empty line makes the callers' contains checks fail instead of throwing.
        return "";
    }

    /** Takes a world lair made by a test out of the world's record of lairs, once nobody is near it. */
    private static void forgetWorldLair(ServerLevel level, int x, int z) throws Exception {
        var get = Class.forName("tremor.lair.WorldLairData").getDeclaredMethod("get", ServerLevel.class);
        get.setAccessible(true);
        Object data = get.invoke(null, level);
        var lairs = data.getClass().getDeclaredMethod("lairs");
        lairs.setAccessible(true);
        ((List<?>) lairs.invoke(data)).removeIf(l -> {
            try {
                var fx = l.getClass().getDeclaredField("x");
                var fz = l.getClass().getDeclaredField("z");
                fx.setAccessible(true);
                fz.setAccessible(true);
                return fx.getInt(l) == x && fz.getInt(l) == z;
            } catch (ReflectiveOperationException e) {
                // The lambda cannot throw checked exceptions, so reflection errors are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Everything the player is told while the command runs. */
    private static String told(String command) {
        var sent = TestWorld.player.connection.sent;
        // Remembers the last packet sent before the command, by identity, so an equal packet
        // cannot be mistaken for it.
        Object last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
        TestWorld.run(command);
        int from = 0;
        // Scans back for that packet and starts just after it. If it had 5 packets with the last
        // at index 4 and the command sends 2 more, from is 5 and indices 5 and 6 are read. With no
        // earlier packet, from stays 0 and everything is read.
        for (int i = sent.size() - 1; i >= 0 && from == 0; i--) {
            from = sent.get(i) == last ? i + 1 : 0;
        }
        StringBuilder text = new StringBuilder();
        for (int i = from; i < sent.size(); i++) {
            if (sent.get(i) instanceof ClientboundSystemChatPacket chat) {
                // Only system chat packets count; their texts are joined one per line.
                text.append(text.isEmpty() ? "" : "\n").append(chat.content().getString());
            }
        }
        return text.toString();
    }
}
