// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CompoundTag: a map of named values that really
// stores, copies, prints (SNBT) and writes/reads itself in a binary form.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {

    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public Object encode(CompoundTag value) {
            return value.copy();
        }

        @Override
        public CompoundTag decode(Object saved) {
            return ((CompoundTag) saved).copy();
        }
    };

    // values are Byte, Integer, Long, String, int[], long[] or CompoundTag
    private final Map<String, Object> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag put(String key, Tag value) {
        Object old = tags.put(key, value);
        // Returns null when the replaced value was stored by a primitive setter such as putInt;
        // the game stores every value as a tag and returns it.
        return old instanceof Tag tag ? tag : null;
    }

    public void putByte(String key, byte value) {
        tags.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putInt(String key, int value) {
        tags.put(key, value);
    }

    public void putLong(String key, long value) {
        tags.put(key, value);
    }

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public void putLongArray(String key, long[] value) {
        // The array is cloned here and again in getLongArray, so later changes on either side do
        // not reach the tag; the game's long array tag keeps the caller's array itself.
        tags.put(key, value.clone());
    }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        tags.put(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public byte getTagType(String key) {
        Object value = tags.get(key);
        if (value == null) return 0;
        if (value instanceof Byte) return TAG_BYTE;
        if (value instanceof Integer) return TAG_INT;
        if (value instanceof Long) return TAG_LONG;
        if (value instanceof String) return TAG_STRING;
        if (value instanceof int[]) return TAG_INT_ARRAY;
        if (value instanceof long[]) return TAG_LONG_ARRAY;
        return ((Tag) value).getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** Type 99 stands for any number, as in the game. */
    public boolean contains(String key, int type) {
        byte actual = getTagType(key);
        return actual == type || type == 99 && actual >= TAG_BYTE && actual <= TAG_LONG;
    }

    public byte getByte(String key) {
        return tags.get(key) instanceof Number n ? n.byteValue() : 0;
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public int getInt(String key) {
        return tags.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public long getLong(String key) {
        return tags.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    public String getString(String key) {
        return tags.get(key) instanceof String s ? s : "";
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof long[] a ? a.clone() : new long[0];
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = (int[]) tags.get(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value instanceof CompoundTag c ? c.copy()
                : value instanceof long[] a ? a.clone() : value instanceof int[] a ? a.clone() : value));
        return copy;
    }

    /** Writes the tag's values in a binary form (type, name, payload). */
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            byte type = getTagType(entry.getKey());
            output.writeByte(type);
            output.writeUTF(entry.getKey());
            Object value = entry.getValue();
            switch (type) {
                case TAG_BYTE -> output.writeByte((Byte) value);
                case TAG_INT -> output.writeInt((Integer) value);
                case TAG_LONG -> output.writeLong((Long) value);
                case TAG_STRING -> output.writeUTF((String) value);
                case TAG_INT_ARRAY -> {
                    output.writeInt(((int[]) value).length);
                    for (int i : (int[]) value) output.writeInt(i);
                }
                case TAG_LONG_ARRAY -> {
                    output.writeInt(((long[]) value).length);
                    for (long l : (long[]) value) output.writeLong(l);
                }
                default -> ((CompoundTag) value).write(output);
            }
        }
        output.writeByte(0);
    }

    /** Reads what {@link #write} wrote. */
    public static CompoundTag read(DataInput input) throws IOException {
        CompoundTag tag = new CompoundTag();
        // Reads without the game's NbtAccounter, so no size or depth limit stops a large or deeply
        // nested input.
        for (byte type = input.readByte(); type != 0; type = input.readByte()) {
            String key = input.readUTF();
            tag.tags.put(key, switch (type) {
                case TAG_BYTE -> input.readByte();
                case TAG_INT -> input.readInt();
                case TAG_LONG -> input.readLong();
                case TAG_STRING -> input.readUTF();
                case TAG_INT_ARRAY -> {
                    int[] a = new int[input.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = input.readInt();
                    yield a;
                }
                case TAG_LONG_ARRAY -> {
                    long[] a = new long[input.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = input.readLong();
                    yield a;
                }
                default -> read(input);
            });
        }
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by the printed SNBT, so two tags with the same entries put in a different
        // order are unequal here; the game compares the maps, where order does not count.
        return o instanceof CompoundTag other && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** Prints the tag as SNBT, for example {@code {count:3,name:"x",big:5L}}. */
    @Override
    public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + print(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String print(Object value) {
        if (value instanceof Byte b) return b + "b";
        if (value instanceof Long l) return l + "L";
        if (value instanceof String s) return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (value instanceof int[] a) return "[I;" + Arrays.stream(a).mapToObj(String::valueOf)
                .collect(Collectors.joining(",")) + "]";
        if (value instanceof long[] a) return "[L;" + Arrays.stream(a).mapToObj(l -> l + "L")
                .collect(Collectors.joining(",")) + "]";
        return String.valueOf(value);
    }
}
