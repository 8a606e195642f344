/*
 * Keeps every lair in a level together with player claims as saved world data, fetched through
 * get, which loads the stored copy or makes a new one under a fixed name. add numbers each new
 * lair from a persisted counter and marks the data dirty so the next save writes it. save turns
 * lairs, claims and owed players into NBT, and load reads them back, filling in defaults for keys
 * that are absent. Transient Lair fields are never written, so after a load shape, building,
 * socket and outlined start unset.
 */
package tremor.lair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import tremor.config.TremorConfig;
import tremor.core.lair.LairClaims;
import tremor.core.lair.LairShape;

public final class WorldLairData extends SavedData {
    private static final String NAME = "tremor_world_lairs";
    /**
     * Pairs the no-argument constructor, used when nothing is stored yet, with load, used when the
     * level already has this data.
     */
    private static final Factory<WorldLairData> FACTORY = new Factory<>(WorldLairData::new, WorldLairData::load);

    /**
     * Mutable per-lair state; save writes every non-transient field and load restores it, while
     * the transient fields live only in memory.
     */
    static final class Lair {
        int id;
        int x, y, z;
        long seed;
        int chambers, sleepers, sentries, caches;
        boolean formed, natural;
        boolean spent;
        boolean won;
        /**
         * Whether won holds a real value: save writes the won key only when this is true, and load
         * sets it from whether that key exists.
         */
        boolean wonKnown;
        long cleansedUntil;
        long wonAt;
        int failed;
        int gone;
        int crumbled;
        boolean gripRead;
        long since;
        int[] outline;
        transient boolean outlined;
        transient LairShape shape;
        transient CompletableFuture<LairShape> building;
        transient Set<Long> socket;

        /**
         * Horizontal distance from a point to the centre of the lair's block; a lair at x=0, z=0
         * seen from (3.5, 4.5) gives hypot(3, 4) = 5.
         */
        double distance(double px, double pz) {
            return Math.hypot(px - (x + 0.5), pz - (z + 0.5));
        }
    }

    private final List<Lair> lairs = new ArrayList<>();
    /**
     * Highest id handed out so far; it is saved and loaded, so ids keep rising after a restart.
     */
    private int lastId;
    final LairClaims claims = new LairClaims();

    static WorldLairData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /**
     * Returns the live list rather than a copy; changes made through it do not mark the data dirty
     * on their own.
     */
    List<Lair> lairs() {
        return lairs;
    }

    Lair add(int x, int y, int z, long seed, LairShape shape, int chambers, int sleepers, int sentries, int caches, long now) {
        Lair lair = new Lair();
        // Pre-increment, so with lastId at 0 the first lair gets id 1 and ids are never reused
        // within this data.
        lair.id = ++lastId;
        lair.x = x;
        lair.y = y;
        lair.z = z;
        lair.seed = seed;
        lair.shape = shape;
        lair.chambers = chambers;
        lair.sleepers = sleepers;
        lair.sentries = sentries;
        lair.caches = caches;
        lair.since = now;
        // The outline is the stored form taken from the shape; shape is transient and is lost on
        // save, while the outline is kept.
        lair.outline = WorldLairs.outline(shape);
        // New lairs start with gripRead and wonKnown set, so save writes an explicit won of false
        // for them.
        lair.gripRead = true;
        lair.wonKnown = true;
        lairs.add(lair);
        // Without this the storage would not know the data changed and could skip writing the new
        // lair.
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
            t.putInt("x", l.x);
            t.putInt("y", l.y);
            t.putInt("z", l.z);
            t.putLong("seed", l.seed);
            t.putInt("chambers", l.chambers);
            t.putInt("sleepers", l.sleepers);
            t.putInt("sentries", l.sentries);
            t.putInt("caches", l.caches);
            t.putBoolean("formed", l.formed);
            t.putBoolean("natural", l.natural);
            t.putBoolean("spent", l.spent);
            t.putLong("cleansedUntil", l.cleansedUntil);
            t.putLong("wonAt", l.wonAt);
            t.putInt("failed", l.failed);
            t.putLong("since", l.since);
            t.putInt("gone", l.gone);
            t.putInt("crumbled", l.crumbled);
            t.putBoolean("gripRead", l.gripRead);
            // A null outline is left out; on load a missing key reads as an empty array, which
            // becomes null again.
            if (l.outline != null) t.putIntArray("outline", l.outline);
            if (l.wonKnown) t.putBoolean("won", l.won);
            list.add(t);
        }
        tag.put("lairs", list);
        ListTag taken = new ListTag();
        // Each claim is stored under "caught" with the player's UUID, the lair id and the carried
        // flag.
        claims.claims().forEach((player, claim) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", player);
            t.putInt("lair", claim.lair());
            t.putBoolean("carried", claim.carried());
            taken.add(t);
        });
        tag.put("caught", taken);
        ListTag due = new ListTag();
        // Owed players are stored as bare UUID tags, read back below with list type 11.
        claims.owed().forEach(player -> due.add(NbtUtils.createUUID(player)));
        tag.put("owed", due);
        return tag;
    }

    private static WorldLairData load(CompoundTag tag, HolderLookup.Provider registries) {
        WorldLairData data = new WorldLairData();
        data.lastId = tag.getInt("lastId");
        // Type 10 selects compound entries; a list stored with another element type reads as
        // empty.
        for (Tag raw : tag.getList("lairs", 10)) {
            CompoundTag t = (CompoundTag) raw;
            // Entries without a chambers key are dropped entirely rather than loaded with zeros.
            if (!t.contains("chambers")) continue;
            Lair l = new Lair();
            l.id = t.getInt("id");
            l.x = t.getInt("x");
            l.y = t.getInt("y");
            l.z = t.getInt("z");
            l.seed = t.getLong("seed");
            l.chambers = t.getInt("chambers");
            l.sleepers = t.getInt("sleepers");
            l.sentries = t.getInt("sentries");
            l.caches = t.getInt("caches");
            l.formed = t.getBoolean("formed");
            l.natural = t.getBoolean("natural");
            l.spent = t.getBoolean("spent");
            l.cleansedUntil = t.getLong("cleansedUntil");
            // If wonAt is absent it is derived from cleansedUntil minus the configured days times
            // 24000 ticks; with 3 days and cleansedUntil 100000 that is 100000 - 72000 = 28000.
            l.wonAt = t.contains("wonAt") ? t.getLong("wonAt")
                    : l.cleansedUntil - (long) (TremorConfig.COMMON.worldLair.cleansedDays.get() * 24_000);
            l.failed = t.getInt("failed");
            l.since = t.getLong("since");
            l.gone = t.getInt("gone");
            l.crumbled = t.getInt("crumbled");
            l.gripRead = t.getBoolean("gripRead");
            int[] outline = t.getIntArray("outline");
            // Only an array of exactly 11 ints is kept; any other length, including the empty
            // array of a missing key, leaves the outline null.
            l.outline = outline.length == 11 ? outline : null;
            l.won = t.getBoolean("won");
            l.wonKnown = t.contains("won");
            data.lairs.add(l);
        }
        for (Tag raw : tag.getList("caught", 10)) {
            CompoundTag t = (CompoundTag) raw;
            // A claim saved without a carried key loads as carried.
            data.claims.caught(t.getUUID("player"), t.getInt("lair"),
                    !t.contains("carried") || t.getBoolean("carried"));
        }
        // Type 11 is the int-array tag that NbtUtils.createUUID produces in save.
        for (Tag raw : tag.getList("owed", 11)) {
            data.claims.owed().add(NbtUtils.loadUUID(raw));
        }
        return data;
    }
}
