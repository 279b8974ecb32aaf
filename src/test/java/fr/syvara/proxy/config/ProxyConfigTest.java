/*
 * Checks configuration persistence in a temporary folder. It covers a round trip of settings and
 * profiles with credentials absent from the plain JSON, and a malformed file moved aside with the
 * config locked. It also covers lenient reading of odd values, and a sealed secret that cannot be
 * opened yet still keeps its profile and raw blob across a save. Every test loads from the folder
 * it wrote, through the file name oria-proxy.json.
 */
package fr.syvara.proxy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyConfigTest {
    @TempDir
    Path dir;

    @Test
    void savesAndLoadsWithSealedPassword() throws Exception {
        ProxyConfig cfg = ProxyConfig.load(dir);
        cfg.enabled = true;
        cfg.routeWebTraffic = false;
        cfg.profiles.add(new ProxyConfig.Entry(new ProxyProfile("Home", ProxyType.HTTP, "proxy.example.test", 3128,
                "alice", "s3cret-pass"), false));
        cfg.profiles.add(new ProxyConfig.Entry(ProxyProfile.blank("Spare"), false));
        cfg.activeIndex = 1;
        cfg.save();

        String json = Files.readString(dir.resolve("oria-proxy.json"));
        // Neither the username nor the password may appear in the written file; both are stored
        // only in sealed form.
        assertFalse(json.contains("s3cret-pass"));
        assertFalse(json.contains("alice"));

        ProxyConfig back = ProxyConfig.load(dir);
        assertNull(back.loadError);
        assertTrue(back.enabled);
        assertFalse(back.routeWebTraffic);
        // Equal profiles after reload show the sealed credentials decode back to the same values.
        assertEquals(cfg.profiles.get(0).profile, back.profiles.get(0).profile);
        // activeIndex 1 selects the second entry, so the active profile is "Spare".
        assertEquals("Spare", back.active().profile.name());
    }

    @Test
    void corruptFileIsKeptAndLocksTheConfig() throws Exception {
        Files.writeString(dir.resolve("oria-proxy.json"), "{bad");
        ProxyConfig cfg = ProxyConfig.load(dir);
        assertEquals("oria.proxy.error.config_unreadable", cfg.loadError);
        // A load failure leaves the proxy switched on with no active entry, so the proxy stays on
        // with nothing to route through.
        assertTrue(cfg.enabled);
        assertNull(cfg.active());
        // The unreadable text is copied unchanged into a .corrupt file, so what the user wrote is
        // not lost.
        assertEquals("{bad", Files.readString(dir.resolve("oria-proxy.json.corrupt")));

        // An unknown type reads as SOCKS5, an out-of-range index is clamped, no secret means no credentials.
        Files.writeString(dir.resolve("oria-proxy.json"), "{\"profiles\":[{\"name\":\"a\",\"type\":\"FTP\"}],\"activeIndex\":7}");
        ProxyConfig ok = ProxyConfig.load(dir);
        // With one profile, index 7 is clamped to 0, so active still returns that profile, typed
        // SOCKS5.
        assertEquals(ProxyType.SOCKS5, ok.active().profile.type());
        assertFalse(ok.active().profile.hasCredentials());
    }

    @Test
    void unreadableSecretKeepsProfileAndBlob() throws Exception {
        // A profile whose scheme matches the key file's scheme but whose secret cannot be
        // unsealed.
        String blob = "{\"name\":\"Work\",\"type\":\"SOCKS5\",\"host\":\"h.example.test\",\"port\":1080,"
                + "\"secretScheme\":\"" + new SecretBox(dir.resolve("oria-proxy.key")).scheme() + "\",\"secret\":\"AAAAnotsealed\"}";
        Files.writeString(dir.resolve("oria-proxy.json"), "{\"enabled\":true,\"profiles\":[" + blob + "]}");
        ProxyConfig cfg = ProxyConfig.load(dir);
        assertNull(cfg.loadError);
        ProxyConfig.Entry entry = cfg.active();
        assertTrue(entry.credentialsUnreadable);
        assertEquals("h.example.test", entry.profile.host());
        // The password reads empty while the host and other fields survive.
        assertEquals("", entry.profile.password());
        cfg.save();
        // Saving writes the original sealed blob back rather than replacing it with the empty
        // password.
        assertTrue(Files.readString(dir.resolve("oria-proxy.json")).contains("AAAAnotsealed"));
    }
}
