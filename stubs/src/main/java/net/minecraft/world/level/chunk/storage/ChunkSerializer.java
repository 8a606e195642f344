// Stand-in for Minecraft's ChunkSerializer: one chunk as NBT — the sections holding blocks set over the generated ground
// (a palette of block states and each block's index in it, packed in longs), its block entities, scheduled block ticks
// and entities — and that tag read back into the level.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.TickPriority;

public final class ChunkSerializer {
    private ChunkSerializer() {
    }

    /** The chunk's tag: its sections at the given section ys (in full), its block ticks, the block entities and entities given. */
    public static CompoundTag write(ServerLevel level, ChunkPos pos, Collection<Integer> sectionYs, List<BlockEntity> blockEntities,
            ListTag entities) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x);
        tag.putInt("zPos", pos.z);
        ListTag sections = new ListTag();
        for (int y : sectionYs) {
            List<BlockState> palette = new ArrayList<>();
            Map<BlockState, Integer> index = new HashMap<>();
            int[] at = new int[4096];
            for (int i = 0; i < at.length; i++) {
                BlockState state = level.getBlockState(blockAt(pos, y, i));
                at[i] = index.computeIfAbsent(state, s -> {
                    palette.add(s);
                    return palette.size() - 1;
                });
            }
            ListTag states = new ListTag();
            palette.forEach(s -> states.add(NbtUtils.writeBlockState(s)));
            CompoundTag blockStates = new CompoundTag();
            blockStates.put("palette", states);
            if (palette.size() > 1) {
                blockStates.putLongArray("data", pack(at, bits(palette.size())));
            }
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) y);
            section.put("block_states", blockStates);
            sections.add(section);
        }
        tag.put("sections", sections);
        ListTag saved = new ListTag();
        blockEntities.forEach(be -> saved.add(be.saveWithFullMetadata(level.registryAccess())));
        tag.put("block_entities", saved);
        ListTag ticks = new ListTag();
        level.getBlockTicks().chunk(pos).getAll().forEach(t -> {
            CompoundTag c = new CompoundTag();
            c.putString("i", String.valueOf(BuiltInRegistries.BLOCK.getKey(t.type())));
            c.putInt("x", t.pos().getX());
            c.putInt("y", t.pos().getY());
            c.putInt("z", t.pos().getZ());
            c.putInt("t", (int) (t.triggerTick() - level.getGameTime()));
            c.putInt("p", t.priority().getValue());
            ticks.add(c);
        });
        tag.put("block_ticks", ticks);
        tag.put("Entities", entities);
        return tag;
    }

    /**
     * Puts a saved chunk's blocks, block entities and block ticks into the level, as they stood (the level's game time read
     * first); its entities' tags, to join when it loads.
     */
    public static ListTag read(ServerLevel level, CompoundTag tag) {
        ChunkPos pos = new ChunkPos(tag.getInt("xPos"), tag.getInt("zPos"));
        for (Tag raw : tag.getList("sections", Tag.TAG_COMPOUND)) {
            CompoundTag section = (CompoundTag) raw;
            CompoundTag blockStates = section.getCompound("block_states");
            List<BlockState> palette = new ArrayList<>();
            for (Tag state : blockStates.getList("palette", Tag.TAG_COMPOUND)) {
                palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), (CompoundTag) state));
            }
            long[] data = blockStates.getLongArray("data");
            int bits = bits(palette.size()), perLong = 64 / bits;
            for (int i = 0; i < 4096; i++) {
                BlockPos at = blockAt(pos, section.getByte("Y"), i);
                BlockState state = data.length == 0 ? palette.get(0)
                        : palette.get((int) (data[i / perLong] >>> (i % perLong * bits) & (1L << bits) - 1));
                if (level.getBlockState(at) != state) {
                    level.loadBlock(at, state);
                }
            }
        }
        for (Tag raw : tag.getList("block_entities", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) raw;
            BlockPos at = new BlockPos(c.getInt("x"), c.getInt("y"), c.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(at, level.getBlockState(at), c, level.registryAccess());
            if (be != null) {
                level.setBlockEntity(be);
            }
        }
        for (Tag raw : tag.getList("block_ticks", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) raw;
            level.scheduleTick(new BlockPos(c.getInt("x"), c.getInt("y"), c.getInt("z")),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.parse(c.getString("i"))), c.getInt("t"),
                    TickPriority.values()[c.getInt("p") + 3]);
        }
        return tag.getList("Entities", Tag.TAG_COMPOUND);
    }

    /** The i-th block of a section, x fastest, then z, then y. */
    private static BlockPos blockAt(ChunkPos pos, int sectionY, int i) {
        return new BlockPos(pos.getMinBlockX() + (i & 15), (sectionY << 4) + (i >> 8), pos.getMinBlockZ() + (i >> 4 & 15));
    }

    /** Bits per index: enough for the palette, at least 4. */
    private static int bits(int paletteSize) {
        return Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    /** The indices packed whole into longs, as many as fit in each, lowest bits first. */
    private static long[] pack(int[] values, int bits) {
        int perLong = 64 / bits;
        long[] out = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < values.length; i++) {
            out[i / perLong] |= (long) values[i] << (i % perLong * bits);
        }
        return out;
    }
}
