// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data,
// read from and written to one tag by name instead of one file by name.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {

    private final Map<String, SavedData> cache = new HashMap<>();
    private final CompoundTag saved;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(CompoundTag saved, HolderLookup.Provider registries) {
        this.saved = saved;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> saved.contains(key)
                ? factory.deserializer().apply(saved.getCompound(key), registries) : factory.constructor().get());
    }

    /**
     * Writes the dirty data into the tag this storage was made with.
     */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                saved.put(name, data.save(new CompoundTag(), registries));
                data.setDirty(false);
            }
        });
    }
}
