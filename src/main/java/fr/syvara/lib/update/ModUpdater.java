/*
 * Checks once per launch whether a newer build of the configured mod is listed in an HTTPS
 * manifest, and installs it on request. configure records the mod id, name and manifest supplier
 * and retires stale jars. tick starts refreshManifest on the single daemon IO thread, which fills
 * PENDING with at most one PendingMod; maybeOpenNotice then shows UpdateNoticeScreen when
 * shouldOpenNotice allows. startUpdate downloads, verifies and writes the jar on the same thread,
 * reporting through status, lastError and pendingRestart. Shared fields are volatile because the
 * IO thread writes them and the client thread reads them.
 */
package fr.syvara.lib.update;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.syvara.lib.OriaHttp;
import fr.syvara.lib.OriaLib;
import fr.syvara.panel.compat.McCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Once-per-launch Fabric-mod updater shared by Oria mods. On the first tick after
 * {@link #configure} it reads the manifest and, if a newer version of this mod is listed,
 * opens a notice offering the update. Applying an update downloads the jar (SHA-256
 * verified), writes it into {@code mods/} and needs a restart.
 *
 * <p>Manifest shape (HTTPS only), one entry per mod id in {@code "mods"}:
 *
 * <pre>{@code
 * { "mods": {
 *     "some_mod": {
 *       "version": "1.0.3", "url": "https://.../some_mod-1.0.3.jar", "sha256": "..",
 *       "builds": { "1.20.1": { "url": "...-mc1.20.1.jar", "sha256": ".." } }
 *     }
 * } }
 * }</pre>
 *
 * <p>The file name on disk is taken from the manifest URL when it is a sane {@code .jar}
 * name. Network and file work runs on {@link #IO}.
 */
public final class ModUpdater {
	private static final Gson GSON = new Gson();
	/**
	 * One worker thread serializes manifest fetches and downloads; as a daemon, it does not keep
	 * the JVM alive at exit.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Oria updater");
		t.setDaemon(true);
		return t;
	});

	/**
	 * An empty selfId means configure has not run; tick and refreshManifest do nothing until it
	 * has.
	 */
	private static volatile String selfId = "";
	private static volatile String selfName = "";
	private static volatile Supplier<String> manifestUrl = () -> "";
	/** Mod ids whose leftover jars get retired: this mod plus any legacy ids it replaced. */
	private static volatile Set<String> retireIds = Set.of();

	/**
	 * Holds zero or one entry, replaced by each successful manifest fetch and read from the client
	 * thread.
	 */
	private static final CopyOnWriteArrayList<PendingMod> PENDING = new CopyOnWriteArrayList<>();
	/**
	 * noticePending is set by a fetch that found an update. sessionIgnored and offeredThisStay
	 * suppress the notice once it was dismissed or shown, and a fetch that finds nothing also sets
	 * offeredThisStay.
	 */
	private static volatile boolean noticePending;
	private static volatile boolean sessionIgnored;
	private static volatile boolean offeredThisStay;
	private static volatile boolean fetchInFlight;
	/**
	 * Lets tick start only one automatic fetch per launch; later checks go through checkNow.
	 */
	private static volatile boolean launchCheckStarted;

	private static volatile boolean updateInFlight;
	/** True after a successful update download — waits for a full restart. */
	private static volatile boolean pendingRestart;
	/** UI feedback for the update path (status label, error detail). */
	private static volatile String status = "";
	private static volatile String lastError = "";

	private ModUpdater() {}

	/**
	 * Opt this mod into the updater and retire leftover jars in {@code mods/}.
	 *
	 * @param id       this mod's Fabric id exactly as it appears in {@code fabric.mod.json}
	 * @param name     human-readable name shown in the notice
	 * @param manifest supplier of the HTTPS manifest URL
	 * @param retire   other mod ids whose jars this mod replaces
	 */
	public static void configure(String id, String name, Supplier<String> manifest, Set<String> retire) {
		ModUpdater.selfId = id;
		ModUpdater.selfName = name;
		ModUpdater.manifestUrl = manifest;
		// Own id always included, so older copies of this mod are retired as well.
		Set<String> all = new LinkedHashSet<>(retire);
		all.add(id);
		ModUpdater.retireIds = Set.copyOf(all);
		// Keeps the running jar. If Fabric reports no regular .jar origin, retireLeftovers instead
		// skips this mod's own id.
		retireLeftovers(originJar(id));
	}

	/**
	 * Client tick hook: starts the one manifest fetch per launch and opens the update notice
	 * when appropriate.
	 */
	public static void tick(Minecraft mc) {
		if (mc == null || selfId.isEmpty()) return;
		if (!launchCheckStarted) {
			// The first tick after configure starts the fetch. maybeOpenNotice still runs every
			// tick, so the notice can appear once results arrive and the player is on a suitable
			// screen.
			launchCheckStarted = true;
			refreshManifest();
		}
		maybeOpenNotice(mc);
	}

	private static void maybeOpenNotice(Minecraft mc) {
		// hasOverlay is checked first so the notice is not opened while McCompat reports an
		// overlay.
		if (!McCompat.hasOverlay() && shouldOpenNotice()) {
			Screen current = McCompat.screen();
			// Already on the notice? nothing to do.
			if (current instanceof UpdateNoticeScreen) return;
			// Only open on the title screen, or in a world with no screen open.
			boolean onTitle = current instanceof TitleScreen;
			boolean inWorld = current == null && mc.level != null;
			if (!onTitle && !inWorld) return;
			// One shot per stay.
			markOffered();
			// The screen being replaced, possibly null in a world, is handed to the notice.
			McCompat.setScreen(new UpdateNoticeScreen(current));
		}
	}

	/** Mark the notice as already shown. */
	public static void markOffered() { offeredThisStay = true; }

	public static boolean hasUpdate() { return !PENDING.isEmpty(); }

	/** A copy of the pending mods; empty when up to date. */
	public static List<PendingMod> pendingMods() {
		// A snapshot copy; later fetches cannot change a list already handed out.
		return new ArrayList<>(PENDING);
	}

	/** Dismiss the notice for this session. */
	public static void ignore() {
		// No shown code resets sessionIgnored, so it alone keeps shouldOpenNotice false for the
		// rest of the session, even if a later fetch sets noticePending again.
		sessionIgnored = true;
		noticePending = false;
		offeredThisStay = true;
	}

	/** Force a fresh manifest check. Ignored while a check is already in flight. */
	public static void checkNow() {
		refreshManifest();
	}

	/** True while a manifest fetch is in flight, so a button can show a disabled "checking". */
	public static boolean isChecking() { return fetchInFlight; }

	/**
	 * Apply the available update: download each pending mod (SHA-256 verified) and move it
	 * into {@code mods/}. Runs off-thread; ignored while an update is already running.
	 */
	public static void startUpdate() {
		if (updateInFlight || PENDING.isEmpty()) return;
		updateInFlight = true;
		lastError = "";
		status = "";
		// Works from a snapshot, so a manifest fetch during the download does not change which
		// mods are installed.
		final List<PendingMod> snapshot = pendingMods();
		IO.execute(() -> {
			try {
				for (PendingMod mod : snapshot) {
					// status holds the name of the mod being downloaded, then "done" or "fail".
					status = mod.name;
					downloadOne(mod);
				}
				// The game keeps running the old jar until it is restarted.
				pendingRestart = true;
				status = "done";
			} catch (Exception e) {
				// The first failing mod stops the loop and pendingRestart is left unchanged. The
				// exception message goes to lastError, or its string form when it has no message.
				lastError = e.getMessage() == null ? e.toString() : e.getMessage();
				status = "fail";
				OriaLib.LOGGER.warn("Mod update failed: {}", e.toString());
			} finally {
				// Reset in finally so that a failed update can be retried.
				updateInFlight = false;
			}
		});
	}

	/** True once the new jar has been written and a restart is needed. */
	public static boolean needsRestart() { return pendingRestart; }

	/** True while the download is in flight. */
	public static boolean isUpdating() { return updateInFlight; }

	/** Last status line for the notice UI (an updating mod's name / done / fail). */
	public static String status() { return status == null ? "" : status; }

	/** Last error detail (shown under a failing update). */
	public static String lastError() { return lastError == null ? "" : lastError; }

	public static boolean shouldOpenNotice() {
		// All four must hold: a fetch found an update, the player has not ignored it, it was not
		// yet offered, and PENDING is non-empty.
		return noticePending && !sessionIgnored && !offeredThisStay && hasUpdate();
	}

	private static void refreshManifest() {
		if (fetchInFlight || selfId.isEmpty()) return;
		// Early returns inside the task still reach finally, so fetchInFlight is cleared after
		// non-HTTPS URLs, bad status codes and exceptions alike.
		fetchInFlight = true;
		IO.execute(() -> {
			try {
				String url = manifestUrl.get();
				if (!OriaHttp.isHttps(url)) {
					OriaLib.LOGGER.warn("Refusing non-HTTPS manifest URL");
					return;
				}
				OriaHttp.Response res = OriaHttp.get(url, Map.of("Accept", "application/json"),
						20_000);
				if (!res.ok()) {
					OriaLib.LOGGER.warn("Manifest GET -> {}", res.status());
					return;
				}
				JsonObject root = GSON.fromJson(res.text(), JsonObject.class);
				// A manifest without a "mods" object leaves PENDING and the flags as they were.
				if (root == null || !root.has("mods") || !root.get("mods").isJsonObject()) return;

				// Only this mod's own entry (matched by its Fabric id) is tracked.
				PendingMod next = pendingFrom(root.getAsJsonObject("mods"));
				// Each successful fetch replaces the previous result, so a check that no longer
				// finds an update removes the old entry.
				PENDING.clear();
				if (next != null) PENDING.add(next);
				noticePending = next != null;
				// Already current: nothing to offer.
				if (next == null) offeredThisStay = true;
			} catch (Exception e) {
				OriaLib.LOGGER.warn("Manifest fetch failed: {}", e.toString());
			} finally {
				fetchInFlight = false;
			}
		});
	}

	/**
	 * Build the pending update for this mod from the manifest's {@code "mods"} map.
	 *
	 * <p>The entry carries {@code "version"}, {@code "url"} and {@code "sha256"}. When it also
	 * has a {@code "builds"} object, the url and sha256 come from the build for the running
	 * Minecraft version instead; with no build for that version nothing is tracked. An update
	 * is pending only when the manifest version is newer than the installed one.
	 */
	private static PendingMod pendingFrom(JsonObject mods) {
		String id = selfId;
		// A manifest without this mod's id tracks nothing.
		if (!mods.has(id) || !mods.get(id).isJsonObject()) return null;
		JsonObject entry = mods.getAsJsonObject(id);
		String remoteVer = str(entry, "version");
		String jarUrl = str(entry, "url");
		String sha = str(entry, "sha256");

		if (entry.has("builds") && entry.get("builds").isJsonObject()) {
			JsonObject builds = entry.getAsJsonObject("builds");
			String mc = McCompat.minecraftVersion();
			// With a builds map, the top-level url and sha256 are ignored. For example, running
			// 1.20.1 with builds only for 1.20.4 returns null.
			if (mc.isBlank() || !builds.has(mc) || !builds.get(mc).isJsonObject()) return null;
			JsonObject build = builds.getAsJsonObject(mc);
			jarUrl = str(build, "url");
			sha = str(build, "sha256");
		}
		// A missing, null or non-string field reads as "" through str, so any one of them yields
		// null.
		if (remoteVer.isBlank() || jarUrl.isBlank() || sha.isBlank()) return null;

		String localVer = localVersion(id);
		// Only a newer manifest version counts; equal or older tracks nothing.
		if (compareSemver(remoteVer, localVer) <= 0) return null;
		return new PendingMod(id, selfName, localVer, remoteVer, jarUrl, sha);
	}

	private static void downloadOne(PendingMod mod) throws Exception {
		if (!OriaHttp.isHttps(mod.url)) throw new IllegalStateException("non-HTTPS update URL for " + mod.id);
		OriaHttp.Response res = OriaHttp.get(mod.url, Map.of(), 120_000);
		if (!res.ok()) throw new IllegalStateException("download " + mod.id + " -> " + res.status());
		byte[] bytes = res.body();
		if (bytes == null || bytes.length == 0) throw new IllegalStateException("empty download for " + mod.id);
		// Mandatory checksum: an update that can't be verified is never applied.
		if (mod.sha256 == null || mod.sha256.isBlank()) {
			throw new IllegalStateException("missing sha256 for " + mod.id);
		}
		// The digest is lowercase hex; the manifest value is trimmed and compared
		// case-insensitively.
		String actual = sha256Hex(bytes);
		if (!actual.equalsIgnoreCase(mod.sha256.trim())) {
			throw new IllegalStateException("sha256 mismatch for " + mod.id);
		}
		// Nothing is written unless every check above has passed.
		writeJar(mod, bytes);
	}

	/**
	 * Write the new jar through a {@code .part} file moved into place (atomically when
	 * supported), then retire the jars it replaces.
	 */
	private static void writeJar(PendingMod mod, byte[] bytes) throws IOException {
		Path modsDir = modsDir();
		Files.createDirectories(modsDir);

		Path dest = modsDir.resolve(jarFileName(mod));
		// A .part name for a jar starting with oria matches the leftover pattern in
		// retireLeftovers, so an interrupted write is removed on a later scan.
		Path part = dest.resolveSibling(dest.getFileName() + ".part");
		Files.write(part, bytes);
		try {
			// If the atomic move fails with any IOException, a plain replacing move is tried; its
			// failure propagates to startUpdate.
			Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException atomicUnsupported) {
			Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
		}
		// dest is the file to keep, so the new jar survives even though its id is in retireIds,
		// while the old running jar is queued for deletion.
		retireLeftovers(dest);
	}

	/**
	 * Remove, via {@link JarCleanup}, every file in {@code mods/} other than {@code keep} that
	 * is either an Oria {@code .jar.part} / {@code .jar.old} leftover or a {@code .jar} whose
	 * embedded mod id is one of {@link #retireIds}. Best-effort: scan failures are only logged.
	 */
	private static void retireLeftovers(Path keep) {
		Path modsDir = modsDir();
		if (!Files.isDirectory(modsDir) || retireIds.isEmpty()) return;
		Path keepNorm = keep == null ? null : keep.toAbsolutePath().normalize();
		// A local copy, so the selfId removal below does not alter retireIds.
		Set<String> ids = new LinkedHashSet<>(retireIds);
		if (keepNorm == null) ids.remove(selfId); // no known jar to keep: never retire our own id
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir)) {
			for (Path path : stream) {
				if (!Files.isRegularFile(path)) continue;
				// Paths are compared absolute and normalized, so a relative origin path still
				// matches.
				if (keepNorm != null && path.toAbsolutePath().normalize().equals(keepNorm)) continue;
				String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
				// Suffix leftovers are only matched for files named "oria*", so other mods'
				// backups are left alone.
				boolean leftover = name.startsWith("oria")
						&& (name.endsWith(".jar.part") || name.endsWith(".jar.old"));
				// modIdOf opens each .jar in mods/ and reads its fabric.mod.json id; unreadable
				// jars give "".
				boolean replaced = name.endsWith(".jar") && ids.contains(modIdOf(path));
				// JarCleanup.delete handles in-use files itself, so one locked jar does not stop
				// the scan.
				if (leftover || replaced) JarCleanup.delete(path);
			}
		} catch (IOException e) {
			OriaLib.LOGGER.warn("Could not scan mods/ for obsolete jars: {}", e.toString());
		}
	}

	/** The Fabric mod id embedded in {@code jar}, or {@code ""} when it is not a Fabric mod. */
	static String modIdOf(Path jar) {
		// Any failure, including a corrupt zip or bad JSON, yields "".
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			ZipEntry entry = zip.getEntry("fabric.mod.json");
			if (entry == null) return "";
			try (InputStream in = zip.getInputStream(entry)) {
				JsonObject obj = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
				return obj == null ? "" : str(obj, "id");
			}
		} catch (Exception e) {
			return "";
		}
	}

	private static Path modsDir() {
		return FabricLoader.getInstance().getGameDir().resolve("mods");
	}

	/** The final {@code .jar} name — the filename embedded in the manifest URL when sane, else synthesized. */
	private static String jarFileName(PendingMod mod) {
		try {
			// For a URL whose path ends in /dl/mod-1.2.jar, the name is mod-1.2.jar. A name with
			// other characters, one not ending in .jar, or a malformed URL falls back to
			// id-newVersion.jar.
			String path = URI.create(mod.url).getPath();
			String last = path.substring(path.lastIndexOf('/') + 1);
			if (last.endsWith(".jar") && last.matches("[A-Za-z0-9._+-]+")) return last;
		} catch (Exception ignored) { /* fall through to synthesized name */ }
		return mod.id + "-" + mod.newVersion + ".jar";
	}

	/**
	 * The jar the mod is running from, per Fabric's origin, or {@code null} when the first
	 * origin path is not a regular {@code .jar} file.
	 */
	private static Path originJar(String modId) {
		// Only the first origin path is considered; a directory origin gives null.
		return FabricLoader.getInstance().getModContainer(modId)
				.map(c -> c.getOrigin().getPaths())
				.filter(paths -> !paths.isEmpty())
				.map(paths -> paths.get(0))
				.filter(p -> p != null && Files.isRegularFile(p))
				.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
				.orElse(null);
	}

	private static String localVersion(String modId) {
		return FabricLoader.getInstance().getModContainer(modId)
				.map(c -> c.getMetadata().getVersion().getFriendlyString())
				.orElse("0.0.0");
	}

	/** Numeric semver compare (no external dep); tolerates pre-release / build suffixes by dropping them. */
	static int compareSemver(String a, String b) {
		int[] pa = parseSemver(a);
		int[] pb = parseSemver(b);
		// Only major, minor and patch are compared. For example, 1.10.0 against 1.9.5 gives a
		// positive result because 10 > 9 numerically.
		for (int i = 0; i < 3; i++) {
			if (pa[i] != pb[i]) return Integer.compare(pa[i], pb[i]);
		}
		return 0;
	}

	private static int[] parseSemver(String raw) {
		int[] out = {0, 0, 0};
		if (raw == null || raw.isBlank()) return out;
		String s = raw.trim();
		int cut = s.indexOf('-');
		// Pre-release and build suffixes are cut off, so 2.0.0-rc.1+5 parses as 2.0.0.
		if (cut >= 0) s = s.substring(0, cut);
		cut = s.indexOf('+');
		if (cut >= 0) s = s.substring(0, cut);
		String[] parts = s.split("\\.");
		for (int i = 0; i < Math.min(3, parts.length); i++) {
			// Non-digits inside a part are removed, so "3a" becomes 3. A part with no digits, or
			// too large for an int, becomes 0. Missing parts stay 0, so "1.4" equals "1.4.0".
			try { out[i] = Integer.parseInt(parts[i].replaceAll("[^0-9]", "")); }
			catch (NumberFormatException ignored) { out[i] = 0; }
		}
		return out;
	}

	private static String sha256Hex(byte[] bytes) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// HexFormat.of() produces lowercase hex.
		return HexFormat.of().formatHex(md.digest(bytes));
	}

	private static String str(JsonObject obj, String key) {
		// Absent keys and JSON null, object or array values all read as "".
		if (!obj.has(key) || obj.get(key).isJsonNull()) return "";
		JsonElement el = obj.get(key);
		return el.isJsonPrimitive() ? el.getAsString() : "";
	}

	/** One outdated mod: installed vs newer version + where to fetch it from. */
	public static final class PendingMod {
		/**
		 * currentVersion is Fabric's installed version string and newVersion is the manifest's.
		 * url and sha256 come from the matching build when the manifest has builds.
		 */
		public final String id;
		public final String name;
		public final String currentVersion;
		public final String newVersion;
		public final String url;
		public final String sha256;

		public PendingMod(String id, String name, String currentVersion, String newVersion, String url, String sha256) {
			this.id = id;
			this.name = name;
			this.currentVersion = currentVersion;
			this.newVersion = newVersion;
			this.url = url;
			this.sha256 = sha256;
		}
	}
}
