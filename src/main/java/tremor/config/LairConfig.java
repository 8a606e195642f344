/*
 * Declares the lair section of the mod's configuration spec with NeoForge's ModConfigSpec builder.
 * The constructor pushes a "lair" group, defines each setting with its comment, translation key,
 * default and bounds, then pops the group. The public final fields are the handles the live values
 * are read through. The builder calls must keep this order (push, every define, pop), or settings
 * end up in the wrong section of the file.
 */
package tremor.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import tremor.core.lair.LairRules;

public final class LairConfig {
    /**
     * Base of the translation keys; each setting appends a dot and its own name, so stainRadius
     * gets "tremor.configuration.lair.stainRadius".
     */
    private static final String KEY = "tremor.configuration.lair";

    public final ModConfigSpec.BooleanValue enabled;
    public final ModConfigSpec.DoubleValue stainRadius;
    public final ModConfigSpec.BooleanValue crater;
    public final ModConfigSpec.IntValue craterRadius;
    public final ModConfigSpec.IntValue craterDepth;
    public final ModConfigSpec.IntValue moundHeight;
    public final ModConfigSpec.IntValue stages;
    public final ModConfigSpec.DoubleValue stageMinutes;
    public final ModConfigSpec.IntValue tremors;
    public final ModConfigSpec.IntValue riseSeconds;
    public final ModConfigSpec.DoubleValue drawDistance;
    public final ModConfigSpec.IntValue bigMass;
    public final ModConfigSpec.IntValue maxLairs;
    public final ModConfigSpec.EnumValue<LairRules.Past> pastLimit;
    public final ModConfigSpec.DoubleValue cleansedDistance;
    public final ModConfigSpec.DoubleValue cleansedMinutes;
    public final ModConfigSpec.DoubleValue sinkDepth;

    /**
     * Package-private, so the spec is assembled from within tremor.config; the builder passed in
     * is left at the level it had on entry.
     */
    LairConfig(ModConfigSpec.Builder b) {
        // The section comment and translation key attach to the group that push opens, so they
        // come before it.
        b.comment("Lairs. Where a player is taken into the trial a pool of black oil stays in the world. If the player",
                        "wins, it draws back into the ground and the place is cleansed of tremors for a while. If the",
                        "player dies there, it stays and grows into a lair, stage by stage: the black spreads, the",
                        "ground sinks into a crater, tremors gather. Its pool is a way back into the trial, and only",
                        "winning a run entered through it ends it")
                .translation(KEY)
                .push("lair");
        enabled = b.comment("Whether a death in the trial leaves a lair. Off: the pool of a death just draws back",
                        "into the ground, and the lairs already in the world stay as they are, growing no more")
                .translation(KEY + ".enabled")
                .define("enabled", true);
        // Worked with the default 28: the oil's black reaches about 7 blocks, the dark soak about
        // 18.7, most of the edge lies near 22.4, and no edge point is nearer than 19.6.
        stainRadius = b.comment("How far the darkened ground of a full-grown lair reaches from its middle (blocks). It",
                        "is ragged: only its longest tongues reach this far (with spatters a few blocks beyond), most",
                        "of its edge lies at about four fifths of it, none nearer than seven tenths. The black of",
                        "the oil itself keeps to the middle, about a quarter of that; round it the ground is soaked dark",
                        "to about two thirds of it, and from there to the edge only damp")
                .translation(KEY + ".stainRadius")
                .defineInRange("stainRadius", 28.0, 4.0, 48.0);
        crater = b.comment("Whether the ground of a lair sinks into a crater (real blocks, dug as the crater of a",
                        "defeat is, and taking what that one takes: everything but protected and unbreakable blocks).",
                        "Off: a lair is only its black, its pool and its tremors")
                .translation(KEY + ".crater")
                .define("crater", true);
        // With the default 8 and a rim varying by a quarter, the rim lies between 6 and 10 blocks
        // from the middle.
        craterRadius = b.comment("Radius of the crater of a full-grown lair (blocks; its rim lies up to a quarter",
                        "nearer or farther by direction). It opens small at the lair's second stage and is dug",
                        "wider and deeper at each stage after")
                .translation(KEY + ".craterRadius")
                .defineInRange("craterRadius", 8, 1, 24);
        craterDepth = b.comment("Depth of the crater of a full-grown lair at its middle (blocks)")
                .translation(KEY + ".craterDepth")
                .defineInRange("craterDepth", 8, 1, 40);
        // With the default 5 the first-stage lumps are 0.7 × 5 = 3.5 high; with 3 they would be
        // 2.1, so the floor of two and a half applies.
        moundHeight = b.comment("The earth dug out of the crater lies round its rim in a few uneven heaps with gaps",
                        "between them, which is what shows a lair from far off on level ground: how high the highest is",
                        "at the last stage (blocks; lower at the stages before; real blocks, left as the land is when the",
                        "lair ends; 0 = none). At its first stage, before there is a crater, the ground heaves up round",
                        "its oil in a few lumps seven tenths as high (at least two and a half)")
                .translation(KEY + ".moundHeight")
                .defineInRange("moundHeight", 5, 0, 8);
        stages = b.comment("How many stages a lair grows through after the death. At the first the pool only spreads",
                        "and becomes the way back; from the second on the crater opens and tremors come; at the last",
                        "it is full-grown")
                .translation(KEY + ".stages")
                .defineInRange("stages", 4, 1, 8);
        // With the defaults, 4 stages of 20 minutes make 80 minutes, four days at 20 minutes each;
        // the upper bound of 1440 minutes is 72 days per stage.
        stageMinutes = b.comment("How long each stage takes (minutes of game time; 20 is one Minecraft day). The",
                        "black spreads all through a stage; the crater of a stage is dug when the stage begins. With",
                        "the defaults a lair is full-grown four Minecraft days after the death")
                .translation(KEY + ".stageMinutes")
                .defineInRange("stageMinutes", 20.0, 0.1, 1440.0);
        // The bounds admit 0 to 12; the big tremor is counted separately by bigMass.
        tremors = b.comment("How many tremors may gather at a full-grown lair (fewer at the earlier stages, none at",
                        "the first), the big one not counted. They keep round it instead of roaming off, and do not",
                        "keep apart from each other there. 0 = none are drawn")
                .translation(KEY + ".tremors")
                .defineInRange("tremors", 3, 0, 12);
        // Worked: with 3 tremors wanted and none present, a player staying within drawDistance
        // sees the lair filled after about 3 × 40 = 120 seconds.
        riseSeconds = b.comment("While fewer tremors than that are at a lair and a player is within drawDistance of",
                        "it, one more rises out of its black this often (seconds)")
                .translation(KEY + ".riseSeconds")
                .defineInRange("riseSeconds", 40, 1, 3600);
        drawDistance = b.comment("How strongly a lair draws tremors: a calm tremor within this distance of a lair",
                        "(blocks) wanders to it and keeps round it")
                .translation(KEY + ".drawDistance")
                .defineInRange("drawDistance", 96.0, 16.0, 512.0);
        bigMass = b.comment("A full-grown lair has a big tremor of this mass that keeps to its middle and does not",
                        "divide while it is there (4 is a huge one: its hill 5 blocks high and 11 across). 0 = none")
                .translation(KEY + ".bigMass")
                .defineInRange("bigMass", 4, 0, 9);
        maxLairs = b.comment("How many lairs a world may hold at once, in all its dimensions")
                .translation(KEY + ".maxLairs")
                .defineInRange("maxLairs", 3, 0, 64);
        // defineEnum stores the constant's name, so the file takes NO_NEW or REPLACE_OLDEST as
        // written in LairRules.Past.
        pastLimit = b.comment("What a death does once the world holds that many. NO_NEW: no new lair, that pool just",
                        "draws back into the ground. REPLACE_OLDEST: the oldest lair ends (its black draws back, its",
                        "tremors scatter, its crater stays) and the new one begins")
                .translation(KEY + ".pastLimit")
                .defineEnum("pastLimit", LairRules.Past.NO_NEW);
        cleansedDistance = b.comment("After a win the place of the pool is cleansed: no tremor rises by itself within",
                        "this distance of it (blocks), and one that comes this near sinks away")
                .translation(KEY + ".cleansedDistance")
                .defineInRange("cleansedDistance", 160.0, 0.0, 2048.0);
        // Both this and cleansedDistance may be 0; the default of 60 minutes is three days at 20
        // minutes each.
        cleansedMinutes = b.comment("...for this long after the win (minutes of game time; 60 is three Minecraft days)")
                .translation(KEY + ".cleansedMinutes")
                .defineInRange("cleansedMinutes", 60.0, 0.0, 14400.0);
        // With the default 2, the deep columns are dug at least 2 blocks and the middle at least
        // 3.
        sinkDepth = b.comment("A player whose feet have sunk this far under the surface of a lair's oil (blocks) is",
                        "taken into the trial again. Its deep columns are dug at least this deep, its middle a block",
                        "deeper")
                .translation(KEY + ".sinkDepth")
                .defineInRange("sinkDepth", 2.0, 1.0, 4.0);
        // Closes the "lair" group; without it, settings defined on this builder afterwards would
        // be nested under lair.
        b.pop();
    }
}
