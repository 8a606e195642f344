// Stand-in for Minecraft's NbtIo: a compound tag to and from a gzip-compressed file of named binary tags (of the tag kinds
// the stand-in has).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /** Writes the tag as the unnamed root compound, through a file beside it that then takes the file's place. */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // Minecraft's writeCompressed writes straight to the given path and does not create parent
        // folders or swap in a sibling file.
        Files.createDirectories(file.getParent());
        Path next = file.resolveSibling(file.getFileName() + "_new");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(next))))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            write(tag, out);
        }
        Files.move(next, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Takes no NbtAccounter, so nothing limits the bytes read or the nesting depth, as Minecraft's
     * reader does.
     */
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            if (in.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a named compound tag");
            }
            in.readUTF();
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag b -> out.writeByte(b.getAsByte());
            case ShortTag s -> out.writeShort(s.getAsShort());
            case IntTag i -> out.writeInt(i.getAsInt());
            case LongTag l -> out.writeLong(l.getAsLong());
            case FloatTag f -> out.writeFloat(f.getAsFloat());
            case DoubleTag d -> out.writeDouble(d.getAsDouble());
            case StringTag s -> out.writeUTF(s.value());
            case ListTag list -> {
                out.writeByte(list.getElementType());
                out.writeInt(list.size());
                for (Tag t : list) {
                    write(t, out);
                }
            }
            case CompoundTag c -> {
                for (String key : c.getAllKeys()) {
                    Tag t = c.get(key);
                    out.writeByte(t.getId());
                    out.writeUTF(key);
                    write(t, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case IntArrayTag a -> {
                out.writeInt(a.getAsArray().length);
                for (int v : a.getAsArray()) {
                    out.writeInt(v);
                }
            }
            case LongArrayTag a -> {
                out.writeInt(a.getAsArray().length);
                for (long v : a.getAsArray()) {
                    out.writeLong(v);
                }
            }
            default -> throw new IOException("No binary form for tag " + tag.getId());
        }
    }

    private static Tag read(byte type, DataInput in) throws IOException {
        switch (type) {
            case 1: return ByteTag.valueOf(in.readByte());
            case 2: return ShortTag.valueOf(in.readShort());
            case 3: return IntTag.valueOf(in.readInt());
            case 4: return LongTag.valueOf(in.readLong());
            case 5: return FloatTag.valueOf(in.readFloat());
            case 6: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(read(element, in));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    c.put(key, read(t, in));
                }
                return c;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return new LongArrayTag(a);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
