// Stand-in for Minecraft's NbtIo: a CompoundTag to a file and back, in a plain binary form.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class NbtIo {
    private NbtIo() {}

    /** Writes the tag through a temporary file, so a file is either the old one or the whole new one. */
    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(temp))) {
            // Writes the root compound with no leading type byte or name, both of which
            // Minecraft's NBT files have.
            writeValue(tag, out);
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            // Expects a root with no type byte or name, so a file Minecraft wrote does not read
            // back here.
            return (CompoundTag) readValue(Tag.TAG_COMPOUND, in);
        }
    }

    private static void writeValue(Tag tag, DataOutputStream out) throws IOException {
        switch (tag) {
            case ByteTag b -> out.writeByte(b.getAsByte());
            case IntTag i -> out.writeInt(i.getAsInt());
            case LongTag l -> out.writeLong(l.getAsLong());
            case FloatTag f -> out.writeFloat(f.getAsFloat());
            case DoubleTag d -> out.writeDouble(d.getAsDouble());
            case StringTag s -> writeString(s.getAsString(), out);
            case IntArrayTag a -> {
                out.writeInt(a.getAsIntArray().length);
                for (int v : a.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag a -> {
                out.writeInt(a.getAsLongArray().length);
                for (long v : a.getAsLongArray()) out.writeLong(v);
            }
            case ListTag list -> {
                out.writeByte(list.getElementType());
                out.writeInt(list.size());
                for (Tag element : list) writeValue(element, out);
            }
            case CompoundTag compound -> {
                for (String key : compound.getAllKeys()) {
                    Tag value = compound.get(key);
                    out.writeByte(value.getId());
                    writeString(key, out);
                    writeValue(value, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Cannot write a tag of type " + tag.getId());
        }
    }

    private static Tag readValue(byte type, DataInputStream in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(readString(in));
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readLong();
                return new LongArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add(readValue(elementType, in));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte id = in.readByte(); id != Tag.TAG_END; id = in.readByte()) {
                    String key = readString(in);
                    compound.put(key, readValue(id, in));
                }
                return compound;
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    /**
     * Each string gets a four-byte length and plain UTF-8, whereas Minecraft's NBT uses a two-byte
     * length and Java's modified UTF-8, so files written here and files Minecraft writes cannot be
     * read by the other.
     */
    private static void writeString(String value, DataOutputStream out) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
