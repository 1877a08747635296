// Stand-in for Minecraft 1.21.1's net.minecraft.core.HolderLookup: the registry access handed to saving and loading.
package net.minecraft.core;

public interface HolderLookup<T> {

    interface Provider {
    }
}
