/*
 * Declares the worldLair section of the configuration spec in the same way: the constructor pushes
 * a "worldLair" group, defines each setting with its comment, translation key, default and bounds,
 * and pops the group. The public final fields are the handles the live values are read through.
 * Units differ from the lair section: the cleansed time here is in Minecraft days and its distance
 * an int count of blocks, where the lair section uses minutes and a double distance.
 */
package tremor.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class WorldLairConfig {
    /**
     * Base of the translation keys; each setting appends a dot and its own name, as in
     * "tremor.configuration.worldLair.chance".
     */
    private static final String KEY = "tremor.configuration.worldLair";

    public final ModConfigSpec.BooleanValue enabled;
    public final ModConfigSpec.DoubleValue checkMinutes;
    public final ModConfigSpec.DoubleValue chance;
    public final ModConfigSpec.IntValue spacing;
    public final ModConfigSpec.IntValue chambers;
    public final ModConfigSpec.IntValue sleepers;
    public final ModConfigSpec.IntValue sentries;
    public final ModConfigSpec.IntValue caches;
    public final ModConfigSpec.DoubleValue cleansedDays;
    public final ModConfigSpec.IntValue cleansedDistance;
    public final ModConfigSpec.BooleanValue vineMending;

    WorldLairConfig(ModConfigSpec.Builder b) {
        b.comment("Lairs in the world. They come with the world's generation, deep under ground nobody has been to",
                        "(/locate structure tremor:lair finds them): a torn mouth, a long descent, and a string of caves joined by winding passages,",
                        "nests of ticks on their floors, walls and roofs; in the last and deepest cave its heart,",
                        "veins running from it to every nest. Signs show over it, the seismograph points to its mouth.",
                        "Touching the heart starts a raid: waves of ticks, and the grip on the heart to break away",
                        "tentacle by tentacle; the one who breaks it takes the node and runs out as the lair closes")
                .translation(KEY)
                .push("worldLair");
        enabled = b.comment("Whether lairs come in the world by themselves: with the world's generation, and by chance",
                        "if chance is above 0 (the commands make them all the same). Off: no new ones, in new chunks",
                        "nor near players; those already in the world (in chunks generated before) stay and live on")
                .translation(KEY + ".enabled")
                .define("enabled", true);
        // The default 10 minutes is half a Minecraft day at 20 minutes per day.
        checkMinutes = b.comment("How often each player in the overworld is looked at for a lair to form near them",
                        "(minutes of game time)")
                .translation(KEY + ".checkMinutes")
                .defineInRange("checkMinutes", 10.0, 0.1, 1440.0);
        // The default 0 leaves lairs to the world's generation alone; the bounds cap it at a
        // certainty of 1.
        chance = b.comment("The chance at each look that one forms near a player, if none is near yet and the ground",
                        "there suits. 0: lairs come only with the world's generation (structure tremor:lair, in chunks",
                        "generated from now on), never by a player's base; above 0, also by chance near players, old",
                        "worlds too (as before 2.0's world lairs became a structure)")
                .translation(KEY + ".chance")
                .defineInRange("chance", 0.0, 0.0, 1.0);
        // The lower bound of 64 keeps lairs from being packed closer than that, whatever the file
        // says.
        spacing = b.comment("No lair forms within this many blocks of another")
                .translation(KEY + ".spacing")
                .defineInRange("spacing", 400, 64, 10000);
        chambers = b.comment("How many caves a lair has, the heart's among them (some 30 blocks of way more a cave)")
                .translation(KEY + ".chambers")
                .defineInRange("chambers", 5, 2, 8);
        // Worked with the defaults: 5 nests by the heart plus 2 in each of the 4 other caves gives
        // 13 nests in a lair.
        sleepers = b.comment("How many nests of ticks lie round the heart")
                .translation(KEY + ".sleepers")
                .defineInRange("sleepers", 5, 2, 8);
        // The other caves number chambers minus one, since the heart's cave is among the chambers.
        sentries = b.comment("How many nests of ticks lie in each of the other caves, beside the way through")
                .translation(KEY + ".sentries")
                .defineInRange("sentries", 2, 0, 4);
        caches = b.comment("How many dead-end pockets with a cache of what the creature swallowed lie off the passages")
                .translation(KEY + ".caches")
                .defineInRange("caches", 3, 0, 6);
        // Counted in days: the default 10 days is 200 minutes of game time at 20 minutes per day.
        cleansedDays = b.comment("After the raid no tremor rises near the lair for this long (Minecraft days)")
                .translation(KEY + ".cleansedDays")
                .defineInRange("cleansedDays", 10.0, 0.0, 365.0);
        cleansedDistance = b.comment("...within this many blocks of it")
                .translation(KEY + ".cleansedDistance")
                .defineInRange("cleansedDistance", 96, 0, 1024);
        // A plain boolean, false by default, so the sliding repair stays in effect unless the file
        // turns this on.
        vineMending = b.comment("Experimental. How a block broken in a living lair's heart cave comes back: off, it slides",
                        "back in hunting for its look, as it always has (27 ticks); on, the lair's vine fills it, its walls",
                        "first, and turns into it (43 ticks; heavier on the client when a block is broken)")
                .translation(KEY + ".vineMending")
                .define("vineMending", false);
        // Closes the "worldLair" group so settings defined afterwards are not nested under it.
        b.pop();
    }
}
