package tremor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import tremor.entity.TremorManager;
import tremor.hollow.HollowManager;
import tremor.wasteland.Wasteland;

/** The server-side jobs, driven through the mod's own commands and handlers as the loader wires them. */
class TremorServerTest {
    @BeforeAll
    static void boot() throws Exception {
        TestWorld.boot();
    }

    @Test
    void aSpawnedTremorRunsAndTheMasterSwitchSendsItAway() {
        var level = TestWorld.player.serverLevel();
        BlockPos at = TestWorld.player.blockPosition().offset(8, 0, 0);
        assertTrue(TestWorld.run("/tremor spawn " + at.getX() + " " + at.getY() + " " + at.getZ()) > 0);
        TestWorld.tick(40);
        assertFalse(TremorManager.runtimes(level).isEmpty());

        assertEquals(0, TestWorld.run("/gamerule doTremor maybe"));
        TestWorld.tick(40);
        assertFalse(TremorManager.runtimes(level).isEmpty(), "a value that is not true or false switched it");
        TestWorld.run("/gamerule doTremor false");
        TestWorld.tick(40);
        assertTrue(TremorManager.runtimes(level).isEmpty());
        TestWorld.run("/gamerule doTremor true");
    }

    @Test
    void theHollowTakesThePlayerInAndAVictoryBringsThemBack() {
        assertEquals(1, TestWorld.run("/tremor hollow enter"));
        TestWorld.tick(200);
        assertNotEquals(Level.OVERWORLD, TestWorld.player.level().dimension());
        assertTrue(HollowManager.event(TestWorld.player) != null);

        TestWorld.run("/tremor hollow outcome victory");
        TestWorld.tick(5);
        assertEquals(Level.OVERWORLD, TestWorld.player.level().dimension());
        assertTrue(HollowManager.event(TestWorld.player) == null);
    }

    @Test
    void theWastelandIsEnteredAndLeft() {
        TestWorld.run("/tremor wasteland enter");
        TestWorld.tick(40);
        assertTrue(Wasteland.is(TestWorld.player.level()));

        TestWorld.run("/tremor wasteland leave");
        TestWorld.tick(40);
        assertFalse(Wasteland.is(TestWorld.player.level()));
    }
}
