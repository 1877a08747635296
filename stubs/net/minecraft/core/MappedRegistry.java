// Stand-in for Minecraft 1.21.1's net.minecraft.core.MappedRegistry: a registry kept in two maps.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Only a repeated name is refused here; the game's registry also refuses a value already
     * registered and any registration after it is frozen, and it takes a ResourceKey.
     */
    public void register(ResourceLocation name, T value) {
        if (byLocation.containsKey(name)) {
            throw new IllegalStateException("Duplicate registration " + name + " in " + key.location());
        }
        byLocation.put(name, value);
        byValue.put(value, name);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Nullable
    @Override
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceLocation name) {
        return byLocation.get(name);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byLocation.keySet();
    }

    @Override
    public Iterator<T> iterator() {
        return byLocation.values().iterator();
    }
}
