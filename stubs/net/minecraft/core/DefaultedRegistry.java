// Stand-in for Minecraft 1.21.1's net.minecraft.core.DefaultedRegistry: a registry whose unknown entries map to a default name.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
