// Stand-in for NeoForge's net.neoforged.fml.ModList: the ids of the mods the loader has loaded.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {

    private static final ModList INSTANCE = new ModList();

    /**
     * Starts empty, unlike the loader's.
     */
    private final Set<String> modIds = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    public Set<String> getModIds() {
        return modIds;
    }
}
