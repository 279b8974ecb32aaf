/*
 * Stand-in for the Fabric loader (not served here). It reads every fabric.mod.json on the class
 * path, remembers each mod with its version and the jar or folder it came from, and creates the
 * client entrypoints. The game directory is given at start; the config directory is its config/.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<String> clientEntrypoints = new ArrayList<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    /** Scans the class path for fabric.mod.json files; {@code gameVersion} is the "minecraft" mod. */
    public static FabricLoader load(Path gameDir, String gameVersion) throws IOException {
        FabricLoader loader = new FabricLoader(gameDir.toAbsolutePath());
        loader.mods.put("minecraft", new ModContainer(gameVersion, List.of()));
        for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject json;
            try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            loader.mods.put(json.get("id").getAsString(),
                    new ModContainer(json.get("version").getAsString(), List.of(origin(url))));
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has("client")) {
                for (JsonElement e : entrypoints.getAsJsonArray("client")) loader.clientEntrypoints.add(e.getAsString());
            }
        }
        instance = loader;
        return loader;
    }

    /** The jar holding {@code url}, or the class-path folder it sits in. */
    private static Path origin(URL url) throws IOException {
        try {
            if (url.openConnection() instanceof JarURLConnection jar) return Path.of(jar.getJarFileURL().toURI());
            return Path.of(url.toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    public List<String> clientEntrypoints() {
        return clientEntrypoints;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
