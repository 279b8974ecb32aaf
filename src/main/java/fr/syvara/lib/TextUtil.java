/*
 * Removes Minecraft section-sign formatting codes from text with one precompiled regex.
 */
package fr.syvara.lib;

import java.util.regex.Pattern;

/** Small string helpers shared across Oria mods. */
public final class TextUtil {
	private TextUtil() {}

	/** Minecraft formatting codes ({@code §} followed by any char), case-insensitive. */
	public static final Pattern FORMATTING = Pattern.compile("(?i)\u00a7.");

	/** Strip all Minecraft formatting codes from raw text. */
	public static String strip(String raw) {
		if (raw == null || raw.isEmpty()) return "";
		// Each match removes the § and the character after it, so "§cRed" becomes "Red".
		return FORMATTING.matcher(raw).replaceAll("");
	}
}
