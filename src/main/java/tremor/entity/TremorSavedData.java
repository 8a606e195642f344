package tremor.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * What the tremors leave in a level that must outlive the server: every block quicksand stands in
 * for, with the block it was, so mud left by a server that stopped mid-ambush is put back.
 */
public final class TremorSavedData extends SavedData {
    static final String NAME = "tremor";

    private static final Factory<TremorSavedData> FACTORY = new Factory<>(TremorSavedData::new, TremorSavedData::load);

    /** Block position (as a long) to the block that stood there before the mud. */
    private final Map<Long, BlockState> quicksand = new LinkedHashMap<>();

    private TremorSavedData() {
    }

    /** The level's data, made empty and registered under {@link #NAME} on first use. */
    public static TremorSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** A block is about to become mud: the block it is now is kept. */
    public void quicksandChanged(long pos, BlockState original) {
        // A block listed already keeps its first entry, which is what stood there before any mud.
        if (quicksand.putIfAbsent(pos, original) == null) setDirty();
    }

    /** The mud at this block is gone, put back or replaced: it is forgotten. */
    public void quicksandRestored(long pos) {
        if (quicksand.remove(pos) != null) setDirty();
    }

    /**
     * The mud still listed, with the block each stands for. A copy, so the caller may restore the
     * blocks while it walks them.
     */
    public Map<Long, BlockState> quicksandLeft() {
        return new LinkedHashMap<>(quicksand);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, BlockState> e : quicksand.entrySet()) {
            CompoundTag o = new CompoundTag();
            o.putLong("pos", e.getKey());
            o.put("state", NbtUtils.writeBlockState(e.getValue()));
            list.add(o);
        }
        tag.put("quicksand", list);
        return tag;
    }

    private static TremorSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        TremorSavedData data = new TremorSavedData();
        for (Tag raw : tag.getList("quicksand", Tag.TAG_COMPOUND)) {
            CompoundTag o = (CompoundTag) raw;
            data.quicksand.put(o.getLong("pos"),
                    NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), o.getCompound("state")));
        }
        return data;
    }
}
