/*
 * Holds every lair and every cleansed patch of a server level as saved data, created or loaded by
 * `get` under one fixed storage name. Each Lair keeps its fixed origin, seed and birth time
 * alongside mutable progress, a radius computed from two time-keyed values, its sharing players
 * and two position-to-block-state maps. Callers edit the returned lists and Lair fields directly,
 * while `add` marks the data dirty. `save` writes everything to NBT and `load` rebuilds it, also
 * accepting an older single-runner field.
 */
package tremor.lair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

import tremor.core.lair.LairRules;

/** Every lair and the cleansed ground, saved with the level. */
final class LairData extends SavedData {
    static final String NAME = "tremor_lairs";

    /**
     * A fresh level gets an empty instance from the constructor; existing saved data goes through
     * load.
     */
    private static final Factory<LairData> FACTORY = new Factory<>(LairData::new, LairData::load);

    /** One lair's definition and state. */
    static final class Lair {
        final int id;
        final double x;
        final double y;
        final double z;
        final long seed;
        final long born;
        int stage;
        long stageSince;
        /**
         * r0 at t0 and r1 at t1 are passed, with the current time, to LairRules.radiusAt to get
         * the radius.
         */
        float r0;
        float r1;
        long t0;
        long t1;
        /** The players sharing this lair. */
        final Set<UUID> runners = new LinkedHashSet<>();
        /** When the taking begins, or 0. */
        long takenAt;
        /** The Sleeper is dead. */
        boolean won;
        /** The lair is being wound down. */
        boolean ending;

        int crater;
        int craterRadius;
        int craterDepth;
        long lastRise;
        /**
         * Keyed by long positions; insertion order is kept and save writes entries in that order,
         * so a reload preserves it.
         */
        final Map<Long, BlockState> oil = new LinkedHashMap<>();
        final Map<Long, BlockState> want = new LinkedHashMap<>();
        /** Bumped when the lair changes, e.g. when it spreads. */
        int version = 1;
        boolean digging;
        long digAfter;
        int homeTicks;

        Lair(int id, double x, double y, double z, long seed, long born) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.born = born;
        }

        double radius(double now) {
            return LairRules.radiusAt(r0, t0, r1, t1, now);
        }

        /** Settle a spreading lair where it stands now, and start it easing toward {@code to} over {@code ticks}. */
        void spread(long now, double to, long ticks) {
            // Takes the radius at this moment before t0 is moved, so the new ease starts where the
            // old one stands instead of jumping.
            r0 = (float) radius(now);
            t0 = now;
            r1 = (float) to;
            // At least one tick, so t1 is always after t0, even for a duration of 0 or less.
            t1 = now + Math.max(1L, ticks);
            version++;
        }

        double distance(double px, double pz) {
            // Horizontal distance only; the lair's y and the player's height play no part.
            return Math.hypot(px - x, pz - z);
        }
    }

    /** Cleansed ground at a position, kept until a given time. */
    record Cleansed(double x, double z, long until) {}

    private final List<Lair> lairs = new ArrayList<>();
    private final List<Cleansed> cleansed = new ArrayList<>();
    private int lastId;

    private LairData() {}

    static LairData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /**
     * This is the live list; changes through it, or through a Lair's fields, are saved only once
     * something marks this data dirty.
     */
    List<Lair> lairs() {
        return lairs;
    }

    List<Cleansed> cleansed() {
        return cleansed;
    }

    Lair add(double x, double y, double z, long seed, long now) {
        // Pre-increment gives the first lair id 1. Because lastId only grows here and in load, a
        // removed lair's id is not handed out again.
        Lair lair = new Lair(++lastId, x, y, z, seed, now);
        lairs.add(lair);
        setDirty();
        return lair;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("lastId", lastId);
        ListTag list = new ListTag();
        for (Lair l : lairs) {
            CompoundTag t = new CompoundTag();
            t.putInt("id", l.id);
            t.putDouble("x", l.x);
            t.putDouble("y", l.y);
            t.putDouble("z", l.z);
            t.putLong("seed", l.seed);
            t.putLong("born", l.born);
            t.putInt("stage", l.stage);
            t.putLong("stageSince", l.stageSince);
            t.putFloat("r0", l.r0);
            t.putLong("t0", l.t0);
            t.putFloat("r1", l.r1);
            t.putLong("t1", l.t1);
            ListTag runners = new ListTag();
            for (UUID runner : l.runners) {
                // UUIDs are written as int-array tags, which is the element type load asks for
                // when reading runners back.
                runners.add(NbtUtils.createUUID(runner));
            }
            t.put("runners", runners);
            t.putLong("takenAt", l.takenAt);
            t.putBoolean("won", l.won);
            t.putBoolean("ending", l.ending);
            t.putInt("crater", l.crater);
            t.putInt("craterRadius", l.craterRadius);
            t.putInt("craterDepth", l.craterDepth);
            t.putLong("lastRise", l.lastRise);
            ListTag oil = new ListTag();
            for (Map.Entry<Long, BlockState> e : l.oil.entrySet()) {
                CompoundTag o = new CompoundTag();
                o.putLong("pos", e.getKey());
                o.put("state", NbtUtils.writeBlockState(e.getValue()));
                oil.add(o);
            }
            t.put("oil", oil);
            ListTag want = new ListTag();
            for (Map.Entry<Long, BlockState> e : l.want.entrySet()) {
                CompoundTag o = new CompoundTag();
                o.putLong("pos", e.getKey());
                o.put("state", NbtUtils.writeBlockState(e.getValue()));
                want.add(o);
            }
            t.put("want", want);
            list.add(t);
        }
        tag.put("lairs", list);

        ListTag clean = new ListTag();
        for (Cleansed c : cleansed) {
            CompoundTag t = new CompoundTag();
            t.putDouble("x", c.x);
            t.putDouble("z", c.z);
            t.putLong("until", c.until);
            clean.add(t);
        }
        tag.put("cleansed", clean);
        return tag;
    }

    private static LairData load(CompoundTag tag, HolderLookup.Provider registries) {
        LairData data = new LairData();
        data.lastId = tag.getInt("lastId");
        // 10 is the compound tag type, so entries of any other type are skipped rather than cast.
        for (Tag raw : tag.getList("lairs", 10)) {
            CompoundTag t = (CompoundTag) raw;
            Lair l = new Lair(
                    t.getInt("id"), t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"), t.getLong("born"));
            l.stage = t.getInt("stage");
            l.stageSince = t.getLong("stageSince");
            l.r0 = t.getFloat("r0");
            l.t0 = t.getLong("t0");
            l.r1 = t.getFloat("r1");
            l.t1 = t.getLong("t1");
            for (Tag runner : t.getList("runners", Tag.TAG_INT_ARRAY)) {
                l.runners.add(NbtUtils.loadUUID(runner));
            }
            // A lair saved before several could share one carries its single runner still
            if (t.hasUUID("runner")) {
                l.runners.add(t.getUUID("runner"));
            }
            l.takenAt = t.getLong("takenAt");
            l.won = t.getBoolean("won");
            l.ending = t.getBoolean("ending");
            l.crater = t.getInt("crater");
            l.craterRadius = t.getInt("craterRadius");
            l.craterDepth = t.getInt("craterDepth");
            l.lastRise = t.getLong("lastRise");
            for (Tag o : t.getList("oil", 10)) {
                CompoundTag c = (CompoundTag) o;
                // Block states are resolved against the built-in block registry rather than the
                // passed registries.
                l.oil.put(c.getLong("pos"), NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), c.getCompound("state")));
            }
            for (Tag o : t.getList("want", 10)) {
                CompoundTag c = (CompoundTag) o;
                l.want.put(c.getLong("pos"), NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), c.getCompound("state")));
            }
            data.lairs.add(l);
            // Raising lastId to the highest loaded id keeps the next add from repeating an id even
            // if the saved counter is lower.
            data.lastId = Math.max(data.lastId, l.id);
        }
        for (Tag raw : tag.getList("cleansed", 10)) {
            CompoundTag t = (CompoundTag) raw;
            data.cleansed.add(new Cleansed(t.getDouble("x"), t.getDouble("z"), t.getLong("until")));
        }
        return data;
    }
}
