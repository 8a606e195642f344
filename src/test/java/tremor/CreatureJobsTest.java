/*
 * Runs the creatures' server jobs inside this test JVM, on one world booted once for the class.
 * Each test brings creatures up with /tremor commands, places or powers blocks, moves the player,
 * and advances the server by ticks. It then checks state through the managers, the runtimes and
 * level.sounds, a list of recorded sound strings. Because the server, level and player are shared
 * by all tests, the @AfterEach method puts them back to a known state before the next test runs.
 * The helpers spawn, steps, shoot, fillCave and readBack hold the setup that several tests repeat.
 */
package tremor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.awakening.AwakeningManager;
import tremor.block.TremorBlocks;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.debug.DebugProbe;
import tremor.entity.Devour;
import tremor.entity.Listeners;
import tremor.entity.StalactiteCrawlers;
import tremor.entity.TremorEntity;
import tremor.entity.TremorManager;
import tremor.entity.TremorRuntime;
import tremor.hollow.HollowManager;
import tremor.item.TremorItems;

/**
 * The creatures' server jobs, driven as the game drives them: the mod's commands, blocks placed and
 * powered, the player's steps, the mod's arrows shot from a bow and a dispenser, ticks.
 */
class CreatureJobsTest {
    /** The underground cave the crawler test digs: air over x -3..3, y 50..54, z 20..26, stone round it. */
    private static final int CAVE_FLOOR = 50, CAVE_TOP = 54, CAVE_Z = 23;

    /**
     * Boots once for the whole class. Every test then works with the same TestWorld.server and
     * TestWorld.player.
     */
    @BeforeAll
    static void boot() throws Exception {
        TestWorld.boot();
    }

    private static ServerLevel level() {
        // Every test here works in the shared server's overworld.
        return TestWorld.server.overworld();
    }

    /** Back as found: no tremor, listener, crawler or awakening; the player at the spawn, whole, in survival. */
    @AfterEach
    void leaveTheWorldAsFound() {
        // Cleanup runs after every test, even a failed one, so the next test starts with no
        // leftovers.
        ServerLevel level = level();
        // A hollow still in progress is ended with a victory, and given five ticks to finish,
        // before anything else is cleared.
        if (HollowManager.event(TestWorld.player) != null) {
            TestWorld.run("/tremor hollow outcome victory");
            TestWorld.tick(5);
        }
        AwakeningManager.cancelAll(level, "test over");
        TremorManager.despawnAll(level);
        Listeners.clear(level);
        StalactiteCrawlers.clear(level);
        // -1 clears the probe's choice, so the next test's commands go to the nearest tremor
        // again.
        DebugProbe.select(TestWorld.player, -1);
        TestWorld.run("/difficulty normal");
        TestWorld.run("/gamemode survival");
        // Stepped off the spawn a moment, so sand an ambush left under it settles back.
        TestWorld.player.teleportTo(8.5, 64, 8.5);
        TestWorld.tick(2);
        TestWorld.player.teleportTo(0.5, 64, 0.5);
        TestWorld.player.setHealth(TestWorld.player.getMaxHealth());
        TestWorld.tick(2);
        // Cleared last, so played() in the next test sees only sounds that test made.
        level.sounds.clear();
    }

    /** Brings a tremor up on the ground at x z, beside any there are; the runtime. */
    private static TremorRuntime spawn(int x, int z) {
        // "add" brings this tremor up next to any already there. The command returns the new
        // tremor's instance number, or 0 when the spawn is refused.
        int instance = TestWorld.run("/tremor spawn " + x + " 64 " + z + " add");
        assertTrue(instance > 0, "no tremor came up at " + x + " " + z);
        return TremorManager.byInstance(level(), instance);
    }

    /** The player walks on the spot, there and back as its client reports it: a step every five ticks. */
    private static void steps(int count) {
        // Each step moves the player 0.9 east and straight back, a net move of zero, so they stay
        // on the spot. Five ticks per step means steps(10) takes 50 ticks.
        for (int i = 0; i < count; i++) {
            TestWorld.player.move(MoverType.PLAYER, new net.minecraft.world.phys.Vec3(0.9, 0, 0));
            TestWorld.player.move(MoverType.PLAYER, new net.minecraft.world.phys.Vec3(-0.9, 0, 0));
            TestWorld.tick(5);
        }
    }

    private static double across(TremorEntity entity, double x, double z) {
        return TremorManager.horizontal(entity, x, z);
    }

    private static boolean played(String sound) {
        // Matches by prefix, so a sound recorded together with its position still counts.
        return level().sounds.stream().anyMatch(s -> s.startsWith(sound));
    }

    // ---- the main jobs ------------------------------------------------------------------------

    @Test
    void aTremorHearsThePlayersStepsAndComesForThem() {
        // Nine blocks east of the player, who stands at 0.5 0.5.
        TremorRuntime runtime = spawn(9, 0);
        TremorEntity tremor = runtime.entity();
        double before = across(tremor, 0.5, 0.5);

        // The player walks on the spot until it stirs (each step adds to its anger, which ebbs meanwhile).
        for (int i = 0; i < 80 && tremor.stage() == Stage.DORMANT; i++) {
            steps(1);
        }

        assertNotEquals(Stage.DORMANT, tremor.stage());
        assertEquals("step", tremor.lastHeard().event());
        assertEquals(TestWorld.player.getUUID(), runtime.quarry());
        // After 150 more ticks it must be at least 3 blocks closer. If it started about 8.5 blocks
        // away, it must end under 5.5.
        TestWorld.tick(150);
        assertTrue(across(tremor, 0.5, 0.5) < before - 3, "it did not come");
    }

    @Test
    void anAwakenedTremorTakesItsPlayerIntoTheHollow() {
        TremorRuntime runtime = spawn(0, 0);
        // 1 means one awakening began, under the tremor directly beneath the player.
        assertEquals(1, TestWorld.run("/tremor awaken"));
        TestWorld.tick(2);
        assertTrue(AwakeningManager.runs(level()));
        assertTrue(runtime.absorbed());
        assertTrue(played("tremor:rumble"));

        // Polls every 10 ticks, up to 600 ticks in all, until the player has a hollow event.
        for (int i = 0; i < 60 && HollowManager.event(TestWorld.player) == null; i++) {
            TestWorld.tick(10);
        }
        assertNotNull(HollowManager.event(TestWorld.player));
        TestWorld.tick(60);
        assertNotEquals(Level.OVERWORLD, TestWorld.player.level().dimension());
        // there the ground lets go of them: they walk the hollow
        assertNull(TestWorld.player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                .getModifier(tremor.awakening.Root.ID));
    }

    @Test
    void aListenerHearsAStepAndSignalsItsFarTremor() {
        // The tremor is 24 blocks away and the listener sits near the player. The test checks that
        // it heard the listener's signal, not the steps.
        TremorRuntime runtime = spawn(24, 0);
        assertEquals(1, TestWorld.run("/tremor listener spawn 3 64 3"));
        TestWorld.tick(5);

        steps(2);
        TestWorld.tick(60);

        assertTrue(played("tremor:listener_ping"));
        assertEquals("listener", runtime.entity().lastHeard().event());
        assertEquals(TestWorld.player.getUUID(), runtime.quarry());
    }

    @Test
    void aCrawlerHearsStepsUnderItAndDropsAStalactite() {
        ServerLevel level = level();
        // The cave is filled with stone again in finally, so the ground is solid for later tests
        // even if an assertion fails.
        try {
            fillCave(Blocks.AIR);
            assertEquals(1, TestWorld.run("/tremor crawler spawn 0 " + CAVE_FLOOR + " " + CAVE_Z));
            // The player stands on the cave floor at its middle, directly under the crawler.
            TestWorld.player.teleportTo(0.5, CAVE_FLOOR, CAVE_Z + 0.5);
            TestWorld.tick(5);

            steps(10);
            TestWorld.tick(40);

            assertTrue(played("tremor:crawler_crackle"));
            // Lost health is the only sign here that a stalactite hit.
            assertTrue(TestWorld.player.getHealth() < TestWorld.player.getMaxHealth(), "the stalactite missed");
        } finally {
            StalactiteCrawlers.clear(level);
            fillCave(Blocks.STONE);
        }
    }

    /**
     * Sets every block in x -3..3, z 20..26 and y 50..54, which is 7 × 7 × 5 = 245 blocks. Flag 3
     * sends neighbour updates and sends the change to clients.
     */
    private static void fillCave(net.minecraft.world.level.block.Block block) {
        for (int x = -3; x <= 3; x++) {
            for (int z = CAVE_Z - 3; z <= CAVE_Z + 3; z++) {
                for (int y = CAVE_FLOOR; y <= CAVE_TOP; y++) {
                    level().setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
                }
            }
        }
    }

    @Test
    void aPoweredThumperStrikesAndLuresATremor() {
        ServerLevel level = level();
        // The thumper is at 6 64 6, with its redstone block east at 7 64 6. The tremor is seven
        // blocks further east, at 13 6.
        BlockPos thumper = new BlockPos(6, 64, 6);
        TremorRuntime runtime = spawn(13, 6);
        try {
            level.setBlock(thumper, TremorBlocks.THUMPER.get().defaultBlockState(), 3);
            level.setBlock(thumper.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            TestWorld.tick(40);

            assertTrue(level.sounds.contains("tremor:thump at 7, 65, 7"));
            assertEquals("thumper", runtime.entity().lastHeard().event());
        } finally {
            level.setBlock(thumper.east(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(thumper, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void aNodeThatHoldsATremorBeats() {
        ServerLevel level = level();
        // The node sits one block below the surface and is replaced with grass afterwards.
        BlockPos node = new BlockPos(-6, 63, 6);
        try {
            level.setBlock(node, TremorBlocks.NODE.get().defaultBlockState(), 3);
            assertEquals(1, TestWorld.run("/tremor trap fill -6 63 6 1"));
            TestWorld.tick(100);

            // On failure, the message lists every sound that was recorded.
            assertTrue(played("minecraft:entity.warden.heartbeat"), "no heartbeat in " + level.sounds);
        } finally {
            // Emptied first: a node removed while it holds anything bursts.
            TestWorld.run("/tremor trap fill -6 63 6 0");
            level.setBlock(node, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        }
    }

    @Test
    void aResonanceArrowThatMissesRingsThroughTheGround() {
        TremorRuntime runtime = spawn(10, -10);
        // Fired downward toward +x and -z, the same side as the tremor at 10 -10, so the arrow
        // lands in the ground.
        AbstractArrow arrow = shoot(1, -0.3, -1);
        TestWorld.tick(40);

        assertTrue(arrow.isRemoved());
        assertTrue(played("tremor:resonance_ground"));
        assertEquals("resonance", runtime.entity().lastHeard().event());
    }

    /** The player's bow, drawn a second along a direction and let go: the resonance arrow it carries flies. */
    private static AbstractArrow shoot(double x, double y, double z) {
        // Aims by yaw and pitch. For (1, -0.3, -1), yaw is atan2(-1, -1) = -135°. Pitch is minus
        // atan2(-0.3, 1.414), about +12°, and a positive pitch looks down.
        var player = TestWorld.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        // The arrow goes into the inventory so that the drawn bow has ammunition to use.
        player.getInventory().add(new ItemStack(TremorItems.RESONANCE_ARROW.get()));
        player.setYRot((float) Math.toDegrees(Math.atan2(-x, z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(y, Math.hypot(x, z))));
        player.gameMode.useItem(player, level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // The bow is held drawn for 20 ticks, one second, before it is released.
        TestWorld.tick(20);
        player.releaseUsingItem();
        // The hand is emptied so the bow does not stay in it for later tests.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Finds the arrow inside the player's box grown by one block. get(0) throws if no arrow is
        // there.
        return level().getEntitiesOfClass(AbstractArrow.class, player.getBoundingBox().inflate(1)).get(0);
    }

    @Test
    void aPoweredDispenserFiresAResonanceArrow() {
        ServerLevel level = level();
        TremorRuntime runtime = spawn(10, -10);
        BlockPos dispenser = new BlockPos(5, 64, -4);
        try {
            level.setBlock(dispenser, Blocks.DISPENSER.defaultBlockState(), 3);
            ((Container) level.getBlockEntity(dispenser)).setItem(4, new ItemStack(TremorItems.RESONANCE_ARROW.get(), 2));
            level.setBlock(dispenser.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            TestWorld.tick(40);

            // Two arrows in and one left: the block stays powered for all 40 ticks but fires only
            // once.
            assertEquals(1, ((Container) level.getBlockEntity(dispenser)).getItem(4).getCount(), "one arrow, on the rising signal");
            assertTrue(played("tremor:resonance_ground"));
            assertEquals("resonance", runtime.entity().lastHeard().event());
        } finally {
            level.setBlock(dispenser.above(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(dispenser, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void peacefulSendsTheTremorsAwayAndLetsNoneComeUp() {
        TremorRuntime runtime = spawn(10, 10);
        assertEquals(1, TestWorld.run("/difficulty peaceful"));
        TestWorld.tick(1);
        // One tick after the switch to peaceful, it is already leaving. 80 ticks later it is gone,
        // and a new spawn returns 0.
        assertTrue(runtime.entity().leaving());

        TestWorld.tick(80);
        assertTrue(TremorManager.runtimes(level()).isEmpty());
        assertEquals(0, TestWorld.run("/tremor spawn 10 64 10"));
    }

    @Test
    void theTrialCueCommandSendsTheCueToThePlayersClient() {
        // The counter is read first. A known cue adds exactly one packet; an unknown cue returns 0
        // and adds none.
        int sent = PacketDistributor.sentToClients;
        assertEquals(1, TestWorld.run("/tremor sound play plain_calm"));
        assertEquals(sent + 1, PacketDistributor.sentToClients);

        assertEquals(0, TestWorld.run("/tremor sound play no_such_cue"));
        assertEquals(sent + 1, PacketDistributor.sentToClients);
    }

    @Test
    void theProbeChoosesTheTremorCommandsGoTo() {
        // The near tremor is 4 blocks away and the far one 16. Selecting the far one sends the
        // stage command to it even though the other is nearer.
        TremorRuntime near = spawn(4, 0);
        TremorRuntime far = spawn(16, 0);
        int farInstance = far.entity().instance();

        assertEquals(1, TestWorld.run("/tremor probe select " + farInstance));
        assertEquals(1, TestWorld.run("/tremor stage hunting"));
        assertEquals(Stage.HUNTING, far.entity().stage());
        assertEquals(Stage.DORMANT, near.entity().stage());

        // The chosen one gone, commands go to the nearest again.
        TremorManager.despawn(far);
        assertEquals(1, TestWorld.run("/tremor stage alert"));
        assertEquals(Stage.ALERT, near.entity().stage());
    }

    @Test
    void aTremorWhoseAiIsTurnedOffStopsWhereItIs() {
        // goto must move it first, so the position that stays fixed afterwards proves the toggle
        // stopped it.
        TremorRuntime runtime = spawn(8, 0);
        Vec3 from = runtime.entity().crawler().position();
        assertEquals(1, TestWorld.run("/tremor goto -12 64 0"));
        TestWorld.tick(40);
        Vec3 at = runtime.entity().crawler().position();
        assertNotEquals(from, at);

        assertEquals(1, TestWorld.run("/tremor ai toggle"));
        TestWorld.tick(40);
        assertEquals(at, runtime.entity().crawler().position());
    }

    @Test
    void tremorsNearThePlayerJoinIntoOneByCommandAndThePlayerIsTold() {
        // Both tremors are about six to seven blocks from the player. A radius of 3 catches
        // neither and returns 0; a radius of 16 joins both and returns 2.
        spawn(6, 0);
        spawn(-6, 3);
        assertEquals(0, TestWorld.run("/tremor join 3"));
        assertEquals(2, TestWorld.run("/tremor join 16"));
        // Polls up to 400 ticks until one runtime is left. Its mass of 2 shows the join added the
        // two together.
        for (int i = 0; i < 400 && TremorManager.runtimes(level()).size() > 1; i++) {
            TestWorld.tick(1);
        }
        assertEquals(1, TremorManager.runtimes(level()).size());
        assertEquals(2, TremorManager.runtimes(level()).iterator().next().entity().mass());
        // The notice is read from the chat packets sent on the player's connection.
        assertTrue(TestWorld.player.connection.sent.stream().anyMatch(p -> p instanceof ClientboundSystemChatPacket c
                && c.content().getString().startsWith("Tremors joined into tremor #")));
    }

    @Test
    void anAnswererThatTakesSomeoneOnItsWayIsLetGoOfTheCall() {
        TremorRuntime caller = spawn(12, 0);
        TestWorld.run("/tremor probe select " + caller.entity().instance());
        TestWorld.run("/tremor stage hunting");
        // hold keeps the caller from taking anyone, so the steps keep it calling until another
        // tremor rises to answer.
        TestWorld.run("/tremor hold");
        // It hunts the steps it hears without taking anyone until it calls, and one rises to answer.
        TremorRuntime answerer = null;
        // Up to 250 steps, 1250 ticks. Any runtime other than the caller counts as the answerer.
        for (int i = 0; i < 250 && answerer == null; i++) {
            steps(1);
            answerer = TremorManager.runtimes(level()).stream().filter(r -> r != caller).findFirst().orElse(null);
        }
        assertNotNull(answerer, "nobody answered");
        assertTrue(answerer.angerHeld());

        // On its way it takes the player.
        Vec3 at = answerer.entity().crawler().position();
        // The player is put half a block above the answerer. The awaken command then goes to the
        // answerer, because it is selected.
        TestWorld.player.teleportTo(at.x(), at.y() + 0.5, at.z());
        TestWorld.run("/tremor probe select " + answerer.entity().instance());
        TestWorld.run("/tremor awaken");
        TestWorld.tick(2);
        assertTrue(answerer.absorbed());
        assertFalse(answerer.angerHeld(), "it keeps the hold of a call it no longer answers");
    }

    @Test
    void whatTheGroundHeldComesBackFreeWithItsChunk() {
        ServerLevel level = level();
        Creeper mob = EntityType.CREEPER.create(level);
        mob.setPos(4.5, 64, 0.5);
        assertTrue(level.addFreshEntity(mob));
        // The creeper is taken in by Devour. The shard is dropped and given up to 40 ticks for the
        // ground to hold it, which turns its gravity off.
        Devour.take(level, mob);
        ItemEntity shard = TestWorld.player.drop(new ItemStack(TremorItems.SHARD.get()), true);
        for (int i = 0; i < 40 && !shard.isNoGravity(); i++) {
            TestWorld.tick(1);
        }
        assertTrue(shard.isNoGravity(), "the ground did not hold the shard up");

        // Both saved with their chunk while held, and read back with it.
        Creeper mobBack = (Creeper) readBack(mob);
        ItemEntity shardBack = (ItemEntity) readBack(shard);
        assertFalse(mobBack.isNoAi());
        TestWorld.player.teleportTo(shardBack.getX(), shardBack.getY(), shardBack.getZ());
        // After 20 ticks standing on it, the player must have picked it up, which removes it.
        TestWorld.tick(20);
        assertTrue(shardBack.isRemoved(), "the shard cannot be picked up");
        mobBack.discard();
    }

    /**
     * Saves the entity to a tag, discards it, and builds a new one from the tag. The new one is
     * added the way chunk loading adds entities.
     */
    private static Entity readBack(Entity entity) {
        CompoundTag saved = new CompoundTag();
        assertTrue(entity.save(saved));
        entity.discard();
        Entity back = EntityType.create(saved, level()).orElseThrow();
        level().addLegacyChunkEntities(Stream.of(back));
        return back;
    }

    // ---- the rules they rest on ---------------------------------------------------------------

    @Test
    void creaturesAreRefusedWhereTheyCannotBe() {
        // No tremor to leave a listener for, no dark ceiling under the open sky, no ground in the air, no loaded chunk.
        assertEquals(0, TestWorld.run("/tremor listener spawn 3 64 3"));
        assertFalse(Listeners.listens(level()));
        assertEquals(0, TestWorld.run("/tremor crawler spawn 5 64 5"));
        assertFalse(StalactiteCrawlers.listens(level()));
        // At y 200 there is no ground under the spawn. At 100000 100000 the chunk is not loaded.
        assertEquals(0, TestWorld.run("/tremor spawn 5 200 5"));
        assertEquals(0, TestWorld.run("/tremor spawn 100000 64 100000"));
        assertTrue(TremorManager.runtimes(level()).isEmpty());
        // …and a command about a tremor finds none.
        assertEquals(0, TestWorld.run("/tremor info"));
    }

    @Test
    void despawnAllTakesEveryTremorAwayAndCountsThem() {
        spawn(5, 5);
        spawn(-5, -5);
        // Counts both tremors. A second call finds none and returns 0.
        assertEquals(2, TestWorld.run("/tremor despawn all"));
        assertTrue(TremorManager.runtimes(level()).isEmpty());
        assertEquals(0, TestWorld.run("/tremor despawn all"));
    }

    @Test
    void aCreativePlayerIsNeitherHeardNorTaken() {
        TremorRuntime runtime = spawn(0, 0);
        TestWorld.run("/gamemode creative");
        steps(4);
        // Four steps in creative leave anger at exactly 0.0 and give the tremor no quarry.
        assertEquals(0.0, runtime.entity().anger());
        assertNull(runtime.quarry());

        TestWorld.run("/tremor awaken");
        TestWorld.tick(10);
        assertFalse(AwakeningManager.runs(level()));
        assertFalse(played("tremor:rumble"), "an awakening began under a creative player");
    }

    @Test
    void anAwakeningCalledOffLetsThePlayerGoAndItsTremorHunts() {
        TremorRuntime runtime = spawn(0, 0);
        TestWorld.run("/tremor awaken");
        TestWorld.tick(2);
        assertTrue(AwakeningManager.runs(level()));

        // 1 means one awakening was stopped. The tremor goes back to hunting, and after 20 ticks
        // the player is still in the overworld.
        assertEquals(1, TestWorld.run("/tremor awaken stop"));
        assertFalse(AwakeningManager.runs(level()));
        assertFalse(runtime.absorbed());
        assertEquals(Stage.HUNTING, runtime.entity().stage());
        TestWorld.tick(20);
        assertEquals(Level.OVERWORLD, TestWorld.player.level().dimension());
    }

    @Test
    void aResonanceArrowLandingByAListenerDissolvesItInsteadOfRinging() {
        TremorRuntime runtime = spawn(24, 0);
        assertEquals(1, TestWorld.run("/tremor listener spawn 3 64 3"));
        TestWorld.tick(5);
        // Loosed from the player's eyes straight at the listener's bump.
        Vec3 at = new Vec3(3.5, 64, 3.5);
        // Aimed from the eyes to the listener. For the player at 0.5 64 0.5 with eyes about 1.62
        // up, the direction is 3 east, about -1.62 down and 3 south.
        AbstractArrow arrow = shoot(at.x() - 0.5, at.y() - TestWorld.player.getEyeY(), at.z() - 0.5);
        TestWorld.tick(60);

        assertTrue(arrow.isRemoved());
        assertTrue(played("tremor:resonance_soak"));
        assertFalse(played("tremor:resonance_ground"));
        assertFalse(Listeners.listens(level()));
        // null shows the soaked ring never reached the tremor as anything it heard.
        assertNull(runtime.entity().lastHeard());
    }
}
