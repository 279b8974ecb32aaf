/*
 * Translates keys into French or English text. The language comes from a bound read supplier when
 * it returns a non-blank code, else from Minecraft's language option. Lookups go through tables(),
 * which rebuilds a cached Tables snapshot when it is missing or its code differs from current().
 * reload merges every registered namespace's JSON file for English and for the active language.
 * addNamespace and bindConfig only drop the cache, so the next lookup reloads.
 */
package fr.syvara.lib;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * A tiny i18n shared by Oria mods.
 *
 * <ul>
 *   <li>It reads flat JSON files from each registered namespace, at
 *       {@code /assets/<namespace>/lang/<lang>.json}, and merges them into one table per
 *       language.</li>
 *   <li>The language is read from Minecraft's own option ({@code options.languageCode},
 *       e.g. {@code fr_fr}), or from an external source bound through {@link #bindConfig}.</li>
 * </ul>
 *
 * <p>Usage: {@code OriaLang.get("some.key")}. A key missing from the active language falls
 * back to English, then to the key itself.
 */
public final class OriaLang {
	/**
	 * The only two ids normalize can return; they also name the JSON files, e.g. en_us.json.
	 */
	public static final String EN = "en_us";
	public static final String FR = "fr_fr";

	private static final Gson GSON = new Gson();

	private OriaLang() {}

	/**
	 * A single coherent translation set: the active language, its keys, and the English
	 * fallback loaded at the same time. Published through one volatile write so a reader
	 * never pairs the tables of one language with the fallback of another.
	 *
	 * @param code     the language this set was built for
	 * @param active   the active language's keys
	 * @param fallback English's keys (the safety net for keys the active language lacks)
	 */
	private record Tables(String code, Map<String, String> active, Map<String, String> fallback) {}

	/**
	 * Namespaces whose lang files are read. {@code "oria-lib"} always; others are added
	 * via {@link #addNamespace}.
	 */
	private static final List<String> NAMESPACES = new CopyOnWriteArrayList<>(List.of("oria-lib"));

	/**
	 * Replaced whole by reload; null means the next lookup rebuilds it.
	 */
	private static volatile Tables tables;
	/**
	 * Returns null by default, so current() falls through to Minecraft's option.
	 */
	private static volatile Supplier<String> configured = () -> null;
	private static volatile Consumer<String> saver = code -> {};

	/** Register another namespace to load (e.g. {@code "oria"}). Idempotent. */
	public static void addNamespace(String namespace) {
		// The order of this list matters: in load, a later namespace overwrites keys from an
		// earlier one.
		if (namespace == null || NAMESPACES.contains(namespace)) return;
		NAMESPACES.add(namespace);
		tables = null;
	}

	/**
	 * Bind the language to an external source of truth. Either callback may be null (then
	 * Minecraft's language option is used and changes are not persisted through that callback).
	 */
	public static void bindConfig(Supplier<String> read, Consumer<String> save) {
		configured = read != null ? read : () -> null;
		saver = save != null ? save : code -> {};
		tables = null;
	}

	/** The languages this library supports. */
	public static String[] supported() {
		return new String[] { FR, EN };
	}

	/** Native name a UI can show for each lang code. */
	public static String displayName(String code) {
		return switch (normalize(code)) {
			case FR -> "Français";
			case EN -> "English";
			default -> code;
		};
	}

	/** The lang currently in effect ({@link #FR} or {@link #EN}). */
	public static String current() {
		String cfg = null;
		// A throwing supplier is treated like one that returned null.
		try {
			cfg = configured.get();
		} catch (RuntimeException ignored) {}
		// For example, a supplier returning "FR-ca" yields FR, while a blank one defers to
		// Minecraft.
		if (cfg != null && !cfg.isBlank()) return normalize(cfg);
		return detectMinecraft();
	}

	/** Set the language at runtime and reload. Persists through the {@link #bindConfig} saver. */
	public static void setLanguage(String code) {
		String n = normalize(code);
		// The saver runs before reload, but reload picks the language through current(). The new
		// code takes effect only if the read supplier returns it; with no read supplier,
		// Minecraft's option still decides.
		saver.accept(n);
		reload();
	}

	/** Re-read the lang files (call after changing the underlying config/option yourself). */
	public static void reload() {
		String code = current();
		// English is the fallback for keys the active language lacks; when English is
		// active, the same table serves as both.
		Map<String, String> fallback = load(EN);
		// Reusing the map avoids a second read of the same files.
		Map<String, String> active = code.equals(EN) ? fallback : load(code);
		tables = new Tables(code, active, fallback);
	}

	/** Resolve a key, non-parametrized. Never null (returns the key on a miss). */
	public static String get(String key) {
		// Even without arguments the text passes through MessageFormat, so a file value It''s
		// becomes It's.
		return format(resolve(key));
	}

	/**
	 * Resolve a key and substitute {@code {0}}, {@code {1}}, … placeholders with
	 * {@link MessageFormat}. Falls back to the argument-less form if formatting fails.
	 */
	public static String get(String key, Object... args) {
		String pattern = resolve(key);
		// A null or empty array takes the same path as get(key).
		if (args == null || args.length == 0) return format(pattern);
		try {
			// For example, a value "{0} blocks" with argument 3 gives "3 blocks"; a malformed
			// pattern throws IllegalArgumentException and drops to the catch.
			return MessageFormat.format(pattern, args);
		} catch (Exception e) {
			return format(pattern);
		}
	}

	/** Whether {@code key} is defined in the active language or the English fallback. */
	public static boolean has(String key) {
		Tables t = tables();
		return t.active.containsKey(key) || t.fallback.containsKey(key);
	}

	/** Active-language value, then the English fallback, then the key itself. */
	private static String resolve(String key) {
		Tables t = tables();
		String v = t.active.get(key);
		if (v == null) v = t.fallback.get(key);
		return v != null ? v : key;
	}

	/** The current table set, lazily built and rebuilt when the language changes. */
	private static Tables tables() {
		Tables t = tables;
		// current() runs on every lookup, so a change to the bound config or Minecraft's option is
		// picked up by the next get or has. Concurrent callers may each reload; each publishes a
		// complete Tables and the last write wins.
		if (t == null || !t.code.equals(current())) {
			reload();
			t = tables;
		}
		return t;
	}

	/** Turn the file's MessageFormat escaping into the real text, with no arguments. */
	private static String format(String pattern) {
		// An invalid pattern is returned unchanged rather than thrown.
		try {
			return MessageFormat.format(pattern, new Object[] {});
		} catch (Exception e) {
			return pattern;
		}
	}

	/** Normalise a raw BCP-47-ish code to one of the supported ids. */
	public static String normalize(String code) {
		if (code == null || code.isBlank()) return EN;
		// Lower-casing and the dash swap turn "EN-GB" into "en_gb". Only the prefix matters, and
		// unrecognised codes such as "de_de" map to EN.
		String c = code.trim().toLowerCase(Locale.ROOT).replace('-', '_');
		if (c.startsWith("fr")) return FR;
		if (c.startsWith("en")) return EN;
		return EN;
	}

	private static String detectMinecraft() {
		// Throwable is caught, not just exceptions, so even an Error while reaching Minecraft's
		// client yields EN.
		try {
			Minecraft mc = Minecraft.getInstance();
			if (mc == null || mc.options == null || mc.options.languageCode == null) return EN;
			return normalize(mc.options.languageCode);
		} catch (Throwable t) {
			return EN;
		}
	}

	/** Merge every flat JSON string file for a lang across all registered namespaces. */
	private static Map<String, String> load(String code) {
		Map<String, String> out = new HashMap<>();
		for (String ns : NAMESPACES) {
			String path = "/assets/" + ns + "/lang/" + code + ".json";
			try (InputStream in = OriaLang.class.getResourceAsStream(path)) {
				// A namespace without a file for this language is skipped rather than logged.
				if (in == null) continue;
				JsonObject obj = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
				if (obj == null) continue;
				for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
					// Nested objects and arrays are dropped; numbers and booleans are kept as
					// their string form.
					if (e.getValue() != null && e.getValue().isJsonPrimitive()) {
						out.put(e.getKey(), e.getValue().getAsString());
					}
				}
			} catch (Exception e) {
				// A malformed or unreadable file is logged and the loop continues with the next
				// namespace, keeping keys already merged.
				OriaLib.LOGGER.warn("Failed to load lang {}: {}", path, e.toString());
			}
		}
		return Collections.unmodifiableMap(out);
	}
}
