/*
 * Drives the self-updater end to end. A served manifest offers a newer build, the title screen
 * then shows an update notice, and clicking Update downloads the jar. The first attempt uses a
 * hash the download cannot match, so the test can check that nothing is written. The second uses
 * the SHA-256 of the served bytes and expects the new jar installed, the old one removed and the
 * unrelated jar kept. manifest and clickUpdate act on the updater's global state, so each step
 * waits for the previous check or download to end.
 */
package fr.syvara.proxy;

import static fr.syvara.TestHost.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvara.TestHost;
import fr.syvara.lib.update.ModUpdater;
import fr.syvara.lib.update.UpdateNoticeScreen;
import fr.syvara.lib.update.UpdateRulesTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

/** The self-updater as a player meets it: notice on the title screen, Update, then the jar swapped. */
class UpdaterTest {
    /**
     * The mod entry lists builds per game version; only the 26.1 build's URL points at the served
     * jar, while the top-level url and sha256 read "ignored", so a successful install shows that
     * build was chosen.
     */
    static void manifest(String sha) throws Exception {
        TestHost.serve("/manifest.json", ("{\"mods\":{\"oria-proxy\":{\"version\":\"1.0.1\",\"url\":\"ignored\",\"sha256\":\"ignored\","
                + "\"builds\":{\"26.1\":{\"url\":\"" + TestHost.https("/oria-proxy-1.0.1.jar") + "\",\"sha256\":\"" + sha + "\"},"
                + "\"1.21\":{\"url\":\"https://old.example.test/x.jar\",\"sha256\":\"00\"}}}}}").getBytes(StandardCharsets.UTF_8));
        // Waiting for any running check before calling checkNow means the explicit check reads the
        // manifest just served.
        MC.tick(); // the launch check, when no other test made it yet
        TestHost.await(() -> !ModUpdater.isChecking());
        ModUpdater.checkNow();
        TestHost.await(() -> !ModUpdater.isChecking());
    }

    static void clickUpdate() throws Exception {
        // Draws a frame first so the press lands on the screen as currently laid out.
        MC.extractFrame();
        MC.mousePressed(250, 238, 0);
        // The update runs asynchronously, so the test polls until it ends, then ticks once so the
        // game reacts to the result.
        TestHost.await(() -> !ModUpdater.isUpdating());
        MC.tick();
    }

    @Test
    void downloadsVerifiesAndSwapsTheJar() throws Exception {
        Path mods = Files.createDirectories(TestHost.GAME_DIR.resolve("mods"));
        Path old = UpdateRulesTest.jar(mods.resolve("oria-proxy-1.0.0.jar"), "oria-proxy");
        Path other = UpdateRulesTest.jar(mods.resolve("other.jar"), "other-mod");
        byte[] newJar = Files.readAllBytes(UpdateRulesTest.jar(Files.createTempFile("new", ".jar"), "oria-proxy"));
        TestHost.serve("/oria-proxy-1.0.1.jar", newJar);

        // A 64-digit hash that the served jar's digest does not match, which drives the refusal
        // path below.
        manifest("0".repeat(64));
        assertTrue(ModUpdater.hasUpdate());
        assertEquals("1.0.0", ModUpdater.pendingMods().getFirst().currentVersion);
        MC.gui.setScreen(new TitleScreen());
        MC.tick();
        assertInstanceOf(UpdateNoticeScreen.class, MC.gui.screen());

        // A download whose hash does not match is refused and nothing is written.
        clickUpdate();
        assertEquals("fail", ModUpdater.status());
        assertTrue(ModUpdater.lastError().contains("sha256 mismatch"), ModUpdater.lastError());
        assertFalse(Files.exists(mods.resolve("oria-proxy-1.0.1.jar")));

        // The real digest of the served bytes, as lowercase hex, so the second download passes
        // verification.
        manifest(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(newJar)));
        clickUpdate();
        assertEquals("done", ModUpdater.status());
        assertTrue(ModUpdater.needsRestart());
        assertTrue(Files.exists(mods.resolve("oria-proxy-1.0.1.jar")));
        // The old jar for the same mod id is removed, while the jar of another mod id stays.
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(other));
    }
}
