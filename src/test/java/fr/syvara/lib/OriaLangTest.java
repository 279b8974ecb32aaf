/*
 * Checks the language lookup as the assertions show it: after the game's language code changes and
 * OriaLang reloads, the same key gives a different text with its argument filled in; a key missing
 * in French falls back to English, and then to the key itself. A second test gathers every text
 * key written as a literal in the main sources and requires that each one resolve in both French
 * and English. Both tests put en_us back at the end so later tests read English.
 */
package fr.syvara.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvara.TestHost;
import fr.syvara.proxy.net.KillSwitch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class OriaLangTest {
    static {
        // Referencing MC runs TestHost's static initializer, which boots the game, before any
        // lookup in this class.
        TestHost.MC.getClass(); // the start adds the mod's namespace
    }

    @Test
    void followsGameLanguageWithFallbackAndArguments() {
        OriaLang.addNamespace("oria-test");
        try {
            TestHost.MC.options.languageCode = "fr_fr";
            // Lookups follow the language as of the last reload, so every change of languageCode
            // here is followed by one.
            OriaLang.reload();
            String fr = OriaLang.get("oria.proxy.connect.via", "Maison");
            TestHost.MC.options.languageCode = "en_us";
            OriaLang.reload();
            String en = OriaLang.get("oria.proxy.connect.via", "Maison");
            // Both texts must contain the argument and must differ, which shows the argument is
            // filled in and the language really switched.
            assertTrue(fr.contains("Maison") && en.contains("Maison"));
            assertNotEquals(fr, en);

            TestHost.MC.options.languageCode = "fr_fr";
            OriaLang.reload();
            assertEquals("English only", OriaLang.get("oria.test.english_only"));
            assertEquals("oria.test.nowhere", OriaLang.get("oria.test.nowhere"));
        } finally {
            // Restored in finally so a failed assertion still leaves English for later tests.
            TestHost.MC.options.languageCode = "en_us";
            OriaLang.reload();
        }
    }

    /** Every key the code asks for is in both languages. */
    @Test
    void everyKeyInBothLanguages() throws IOException {
        TreeSet<String> keys = new TreeSet<>();
        // Matches quoted literals such as "oria.proxy.connect.via": lowercase letters, underscores
        // and dots, not ending in a dot, so a prefix like "oria.proxy." that code completes at
        // runtime is not taken as a key.
        Pattern literal = Pattern.compile("\"(oria\\.[a-z_.]+[a-z_])\"");
        // Resolved against the working directory's parent, so the test expects to run one folder
        // below the one holding src.
        try (Stream<Path> files = Files.walk(Path.of("..", "src", "main", "java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher m = literal.matcher(Files.readString(file));
                while (m.find()) keys.add(m.group(1));
            }
        }
        // State keys are built at runtime from the enum names, so no literal holds them and they
        // are added here, one per state.
        for (KillSwitch.State s : KillSwitch.State.values()) keys.add("oria.proxy.state." + s.name().toLowerCase(Locale.ROOT));
        keys.remove("oria.proxy.manifest"); // a setting's name, not a text
        for (String lang : new String[] {"fr_fr", "en_us"}) {
            TestHost.MC.options.languageCode = lang;
            OriaLang.reload();
            // A key that comes back unchanged is missing in that language, since a key with no
            // text resolves to itself.
            for (String key : keys) assertNotEquals(key, OriaLang.get(key), lang + " " + key);
        }
        TestHost.MC.options.languageCode = "en_us";
        OriaLang.reload();
    }
}
