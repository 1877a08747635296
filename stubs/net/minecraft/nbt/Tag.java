// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.Tag: the type ids the mod reads.
package net.minecraft.nbt;

public interface Tag {

    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    Tag copy();
}
