// Stand-in for Minecraft 1.21.1's net.minecraft.locale.Language: en_us texts, read from the
// assets/<mod id>/lang/en_us.json file of every loaded mod.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.neoforged.fml.ModList;

/**
 * Loads the en_us.json of each loaded mod into one map on the first getInstance call, and keeps
 * that map until inject replaces it; a key that is not found comes back unchanged.
 */
public class Language {

    @Nullable
    private static Language instance;

    private final Map<String, String> storage = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) {
            instance = new Language();
            for (String modId : ModList.get().getModIds()) {
                instance.read("/assets/" + modId + "/lang/en_us.json");
            }
        }
        return instance;
    }

    /**
     * Replaces the current language; null makes the next {@link #getInstance()} read the mods' files again.
     */
    public static void inject(@Nullable Language language) {
        instance = language;
    }

    private void read(String resource) {
        try (InputStream input = Language.class.getResourceAsStream(resource)) {
            if (input != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(entry -> storage.put(entry.getKey(), entry.getValue().getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getOrDefault(String key) {
        return storage.getOrDefault(key, key);
    }
}
