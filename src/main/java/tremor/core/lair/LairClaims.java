package tremor.core.lair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class LairClaims {
    public record Claim(int lair, boolean carried) {
    }

    private final Map<UUID, Claim> caught = new HashMap<>(); // caught players and their claims
    private final Set<UUID> owed = new HashSet<>(); // players owed after a won, carried claim

    /**
     * Records a player caught by a lair, replacing any earlier claim.
     */
    public void caught(UUID player, int lair, boolean carried) {
        // A player holds at most one claim; a new catch overwrites it without making them owed.
        caught.put(player, new Claim(lair, carried));
    }

    /**
     * Ends the player's claim and returns it, or null if there was none. A won, carried claim
     * leaves the player owed.
     */
    public Claim over(UUID player, boolean won) {
        Claim claim = caught.remove(player);
        // Lost or uncarried claims owe nothing. Nothing in this class clears an owed player.
        if (claim != null && won && claim.carried())
            owed.add(player);
        return claim;
    }

    /**
     * Whether the player is owed.
     */
    public boolean owes(UUID player) {
        return owed.contains(player);
    }

    public Map<UUID, Claim> claims() {
        // Returns the live map, not a copy, so changes through it alter the claims.
        return caught;
    }

    public Set<UUID> owed() {
        return owed;
    }
}
