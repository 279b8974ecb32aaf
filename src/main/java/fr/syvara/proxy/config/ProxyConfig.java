/*
 * Loads and saves the proxy settings as JSON in the config directory, with each profile's
 * credentials sealed by a SecretBox tied to a separate key file. load never throws. A missing file
 * gives defaults, and an unreadable one gives a locked config: enabled, no profiles and loadError
 * set, after the bad file is copied aside. save writes the whole state to a temporary file, moves
 * it over the real one, then clears loadError. The fields are public and mutable, so save persists
 * whatever they hold when it is called, and active and clampActive keep activeIndex inside the
 * list.
 */
package fr.syvara.proxy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.syvara.proxy.OriaProxy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistent proxy settings.
 *
 * <h2>Crash-proof load</h2>
 * An unreadable config is caught on the read path: the corrupt file is backed up and the config comes
 * up in a <b>locked</b> state ({@code loadError} set, enabled with no profiles) instead of failing.
 *
 * <h2>Partial decryption</h2>
 * Each {@link Entry} whose credentials could not be decrypted carries its raw encrypted credentials and
 * re-seals them unchanged until the user actually replaces them ({@code credentialsUnreadable}).
 */
public final class ProxyConfig {

    /**
     * A profile plus the state of its (possibly unreadable) encrypted credentials. Mutable on purpose:
     * {@code profile} can be replaced and the config keeps saving off it.
     */
    public static final class Entry {

        /** Live profile. Credentials are blanked when they could not be decrypted. */
        public ProxyProfile profile;
        /** Encrypted credentials could not be read back this session; they are preserved verbatim on save. */
        public boolean credentialsUnreadable;
        // Raw encrypted credentials exactly as found on disk. Only meaningful while credentialsUnreadable.
        String keptScheme = "";
        String keptSecret = "";

        public Entry(ProxyProfile profile, boolean credentialsUnreadable) {
            this.profile = profile;
            this.credentialsUnreadable = credentialsUnreadable;
        }

        /**
         * Replace the profile with an edited one. Entering credentials again forgets the old
         * (unreadable) ones.
         */
        public void update(ProxyProfile next) {
            // Only credentials entered anew release the kept blob. An edit to name, host, port or
            // type alone, or clearing both fields, leaves credentialsUnreadable true, so save
            // keeps writing the original sealed data.
            if (credentialsUnreadable && next.hasCredentials()) {
                credentialsUnreadable = false;
                keptScheme = "";
                keptSecret = "";
            }
            profile = next;
        }
    }

    /**
     * Defaults used when the file is absent or a key is missing: proxy off, first profile, web
     * traffic routed.
     */
    public boolean enabled = false;
    public int activeIndex = 0;
    /** Also route other web traffic through the remote proxy. */
    public boolean routeWebTraffic = true;
    /**
     * The list itself is final; entries are added, removed or reordered in place, and activeIndex
     * is a position in it.
     */
    public final List<Entry> profiles = new ArrayList<>();

    /** Non-null when the on-disk config was unreadable at startup. Fail-safe: traffic stays blocked. */
    public transient String loadError;

    /**
     * Both are set only by load, and save relies on them.
     */
    private transient Path file;
    private transient SecretBox box;

    public static ProxyConfig load(Path configDir) {
        ProxyConfig cfg = new ProxyConfig();
        cfg.file = configDir.resolve("oria-proxy.json");
        cfg.box = new SecretBox(configDir.resolve("oria-proxy.key"));
        // No file yet: the defaults are returned and nothing is written until save is called.
        if (!Files.isRegularFile(cfg.file)) {
            return cfg;
        }
        try {
            // Malformed JSON, a root that is not an object, or a wrongly typed field throws here
            // or below and lands in the catch.
            JsonObject root = JsonParser.parseString(Files.readString(cfg.file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            cfg.enabled = bool(root, "enabled", false);
            cfg.routeWebTraffic = bool(root, "routeWebTraffic", true);
            // A missing activeIndex means the first profile; an out-of-range value is corrected by
            // clampActive below.
            cfg.activeIndex = root.has("activeIndex") ? root.get("activeIndex").getAsInt() : 0;
            JsonArray list = root.has("profiles") ? root.getAsJsonArray("profiles") : new JsonArray();
            for (JsonElement el : list) {
                // Each element must be an object. One malformed profile locks the whole config,
                // while an undecryptable credential does not, since readEntry handles that itself.
                cfg.profiles.add(cfg.readEntry(el.getAsJsonObject()));
            }
            cfg.clampActive();
        } catch (Exception e) {
            // Never rethrow from here. Restart in a locked state instead:
            // blank profiles + enabled=true means there is no active profile while the proxy is on,
            // so connections stay blocked until the config is fixed.
            OriaProxy.LOGGER.error("Oria Proxy config unreadable, connections are BLOCKED until fixed: {}", e.toString());
            cfg.profiles.clear();
            cfg.enabled = true;
            cfg.loadError = "oria.proxy.error.config_unreadable";
            // The backup is a copy, so the unreadable file stays in place until a later save
            // replaces it.
            backupCorrupt(cfg.file);
        }
        return cfg;
    }

    /**
     * Builds one entry from a profile object. Absent plaintext fields read as empty, or 0 for the
     * port, and ProxyType.parse turns an unknown type into SOCKS5. A missing or empty secret means
     * no credentials. Otherwise box.open decrypts it with the stored scheme, and the result must
     * be a JSON object holding u and p.
     */
    private Entry readEntry(JsonObject o) {
        String name = str(o, "name");
        ProxyType type = ProxyType.parse(str(o, "type"));
        String host = str(o, "host");
        int port = o.has("port") ? o.get("port").getAsInt() : 0;
        String sealed = str(o, "secret");

        if (sealed.isEmpty()) {
            return new Entry(new ProxyProfile(name, type, host, port, "", ""), false);
        }
        try {
            JsonObject creds = JsonParser.parseString(box.open(str(o, "secretScheme"), sealed)).getAsJsonObject();
            return new Entry(new ProxyProfile(name, type, host, port,
                    str(creds, "u"), str(creds, "p")), false);
        } catch (Exception e) {
            // Credentials can no longer be read. Host/type/port are plaintext and still usable; the
            // encrypted credentials are kept as-is instead of being lost on the next save.
            OriaProxy.LOGGER.warn("Oria Proxy: credentials of profile '{}' cannot be decrypted ({})",
                    name, e.getClass().getSimpleName());
            // The plaintext fields survive with blank credentials, while the sealed string and its
            // scheme are stored on the entry for save to write back.
            Entry entry = new Entry(new ProxyProfile(name, type, host, port, "", ""), true);
            entry.keptScheme = str(o, "secretScheme");
            entry.keptSecret = sealed;
            return entry;
        }
    }

    /** Atomic write: temp file then move. A crash mid-save must never truncate the real config. */
    public void save() {
        // Any exception, from sealing to the final move, is logged and swallowed, and loadError is
        // then left unchanged.
        try {
            JsonObject root = new JsonObject();
            root.addProperty("format", FORMAT);
            root.addProperty("enabled", enabled);
            root.addProperty("activeIndex", activeIndex);
            root.addProperty("routeWebTraffic", routeWebTraffic);
            JsonArray list = new JsonArray();
            for (Entry entry : profiles) {
                ProxyProfile p = entry.profile;
                JsonObject o = new JsonObject();
                o.addProperty("name", p.name());
                o.addProperty("type", p.type().name());
                o.addProperty("host", p.host());
                o.addProperty("port", p.port());
                if (entry.credentialsUnreadable && !entry.keptSecret.isEmpty()) {
                    // Unchanged input → unchanged output: the unreadable blob is preserved bit-for-bit,
                    // so a profile that comes back can still be decrypted later.
                    o.addProperty("secretScheme", entry.keptScheme);
                    o.addProperty("secret", entry.keptSecret);
                } else if (p.hasCredentials()) {
                    JsonObject creds = new JsonObject();
                    creds.addProperty("u", p.username());
                    creds.addProperty("p", p.password());
                    o.addProperty("secretScheme", box.scheme());
                    o.addProperty("secret", box.seal(GSON.toJson(creds)));
                }
                list.add(o);
            }
            root.add("profiles", list);
            Files.createDirectories(file.getParent());
            // The temporary file sits beside the target, so the move stays within one directory,
            // as an atomic replace needs.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where the file system cannot move atomically, this falls back to a plain
                // replacing move.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // A successful save clears the locked state. After an unreadable load this writes out
            // the blank, enabled config, and the old content remains only in the .corrupt copy, if
            // that copy was made.
            loadError = null;
        } catch (Exception e) {
            OriaProxy.LOGGER.error("Oria Proxy: failed to save config: {}", e.toString());
        }
    }

    /**
     * Clamps first, so a list that has shrunk never causes an out-of-bounds read. It returns null
     * when there are no profiles, which in the locked state means no active profile.
     */
    public Entry active() {
        if (profiles.isEmpty()) {
            return null;
        }
        clampActive();
        return profiles.get(activeIndex);
    }

    public void clampActive() {
        // Example: with 3 profiles, activeIndex 5 becomes 2 and -1 becomes 0; an empty list resets
        // it to 0.
        activeIndex = profiles.isEmpty() ? 0 : Math.max(0, Math.min(activeIndex, profiles.size() - 1));
    }

    /** True when credential storage is weaker, i.e. on any OS but Windows. */
    public boolean usesWeakStorage() {
        return !SecretBox.isWindows();
    }

    private static void backupCorrupt(Path file) {
        try {
            // REPLACE_EXISTING lets a later corrupt file overwrite an earlier backup, so only the
            // latest bad copy is kept.
            Files.copy(file, file.resolveSibling(file.getFileName() + ".corrupt"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            // Best effort only - losing the backup must not prevent the mod from starting.
        }
    }

    private static String str(JsonObject o, String key) {
        // A missing key or JSON null reads as the empty string, so callers never receive null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        // Same missing-or-null rule as str, but returns the given default.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : def;
    }

    /**
     * Pretty printing keeps the file readable by hand. With HTML escaping disabled, characters
     * such as < or = in names are written as they are rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final int FORMAT = 1;
}
