/*
 * Tests the updater's helpers: comparing version strings, reading a mod id from a jar's
 * fabric.mod.json, and removing leftover jars either at once or through a Windows batch script.
 * jar is public and static so other tests can build the same minimal mod jar.
 */
package fr.syvara.lib.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UpdateRulesTest {
    @TempDir
    Path dir;

    /** A jar holding only a fabric.mod.json with {@code id}, as the updater reads it. */
    public static Path jar(Path file, String id) throws Exception {
        // Closing the zip writes its central directory; the file is only readable as a jar after
        // this block ends.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"id\":\"" + id + "\",\"version\":\"1.0.0\"}").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    void semverComparesNumbersAndDropsSuffixes() {
        assertTrue(ModUpdater.compareSemver("1.0.10", "1.0.9") > 0);
        assertTrue(ModUpdater.compareSemver("1.2", "1.10.0") < 0);
        // Text after a hyphen or plus is ignored, and "v1.x" counts as 1.0.0; a null version ranks
        // below 0.0.1.
        assertEquals(0, ModUpdater.compareSemver("2.0.0-beta+7", "2.0.0"));
        assertEquals(0, ModUpdater.compareSemver("v1.x", "1.0.0"));
        assertTrue(ModUpdater.compareSemver("0.0.1", null) > 0);
    }

    @Test
    void modIdReadFromJar() throws Exception {
        assertEquals("oria-proxy", ModUpdater.modIdOf(jar(dir.resolve("a.jar"), "oria-proxy")));
        Files.writeString(dir.resolve("b.jar"), "not a zip");
        // A file that is not a zip gives an empty id instead of an exception.
        assertEquals("", ModUpdater.modIdOf(dir.resolve("b.jar")));
    }

    @Test
    void cleanupDeletesAndScriptsLeftovers() throws Exception {
        Path old = Files.writeString(dir.resolve("old.jar"), "x");
        JarCleanup.delete(old);
        assertFalse(Files.exists(old));

        // In a batch file cmd expands %, so the script must write 100%.jar as 100%%.jar inside the
        // quoted del command.
        String script = JarCleanup.script(new LinkedHashSet<>(List.of(Path.of("C:/mods/100%.jar"))));
        assertTrue(script.contains("del /f /q \"" + Path.of("C:/mods/100%%.jar") + "\""), script);
        // The script opens with @echo off and uses CRLF line ends.
        assertTrue(script.startsWith("@echo off\r\n"));
    }
}
