// Stand-in for Minecraft 1.21.1's net.minecraft.tags.TagKey. What a tag holds is read from the
// data/<namespace>/tags/<registry>/<path>.json file on the class path.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /**
     * @return the names of the entries the tag's file lists
     */
    public Set<ResourceLocation> values() {
        String file = "/data/" + location.getNamespace() + "/tags/" + registry.location().getPath() + "/" + location.getPath() + ".json";
        Set<ResourceLocation> values = new HashSet<>();
        try (InputStream input = TagKey.class.getResourceAsStream(file)) {
            if (input != null) {
                for (JsonElement value : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("values")) {
                    // Each entry is parsed as a plain name; the game's tag files may also hold tag
                    // references starting with # and object entries with a required flag, which it
                    // resolves.
                    values.add(ResourceLocation.parse(value.getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return values;
    }
}
