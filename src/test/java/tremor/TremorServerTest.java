/*
 * Checks the main server-side features against the same booted server the hollow tests use. Each
 * test runs a command or fires a trigger, ticks a fixed number of times and reads the result from
 * the tremor runtimes, the player's dimension, the wasteland check or the advancement progress.
 * There is no shared cleanup, so each test undoes its own change: it turns the switch back on,
 * wins the hollow, leaves the wasteland, or removes the players it added.
 */
package tremor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import tremor.advancement.TremorTriggers;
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
        // The tremor is spawned eight blocks east of the player; a positive result means the
        // command took it.
        assertTrue(TestWorld.run("/tremor spawn " + at.getX() + " " + at.getY() + " " + at.getZ()) > 0);
        TestWorld.tick(40);
        assertFalse(TremorManager.runtimes(level).isEmpty());

        // With the switch off, a running tremor is gone within 40 ticks. The switch is turned back
        // on because later tests share the server.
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

        // Victory brings the player back to the overworld within 5 ticks, and no event is left for
        // them.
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

    @Test
    void aMomentGrantsItsAdvancementOnceAndThePlayerKeepsIt() {
        var server = TestWorld.server;
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Newcomer");
        ServerPlayer newcomer = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(newcomer);
        var ritual = server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("tremor", "ritual"));
        // The console's size before the triggers, so exactly one new line, the announcement, can
        // be checked.
        int said = server.console.size();
        TremorTriggers.fire(TremorTriggers.RITUAL, newcomer);
        // Firing twice must still announce only once.
        TremorTriggers.fire(TremorTriggers.RITUAL, newcomer);
        assertTrue(newcomer.getAdvancements().getOrStartProgress(ritual).isDone());
        assertEquals(said + 1, server.console.size());
        assertTrue(server.console.get(said).startsWith("Newcomer has made the advancement ["), server.console.get(said));

        // saved as the player leaves, read back as they join again
        server.getPlayerList().remove(newcomer);
        ServerPlayer back = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(back);
        assertTrue(back.getAdvancements().getOrStartProgress(ritual).isDone());
        // Removed again so only the test player stays on the server.
        server.getPlayerList().remove(back);
    }
}
