/*
 * Deletes old mod files in stages that share PENDING and hookInstalled under the class lock.
 * delete tries at once, schedule queues a locked file and installs one shutdown hook, and
 * runAtExit retries the queue. Anything still left then goes to the JVM's delete-on-exit or, on
 * Windows, to a batch script built by script.
 */
package fr.syvara.lib.update;

import fr.syvara.lib.OriaLib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Deletes superseded mod files.
 *
 * <p>A file that cannot be deleted right away (typically because it is still in use by the
 * running game) is remembered and retried from a shutdown hook. Anything still locked at
 * that point is marked delete-on-exit, or on Windows handed to a detached, self-deleting
 * helper script that keeps retrying for a bounded time after the game has closed.
 */
final class JarCleanup {
	/**
	 * Insertion-ordered and duplicate-free; paths are stored absolute and normalized, so one file
	 * is queued once.
	 */
	private static final Set<Path> PENDING = new LinkedHashSet<>();
	private static boolean hookInstalled;

	private JarCleanup() {}

	/**
	 * Remove {@code path}: immediately when possible, otherwise at JVM exit. Best-effort
	 * throughout — it never throws.
	 */
	static void delete(Path path) {
		try {
			Files.deleteIfExists(path);
			OriaLib.LOGGER.info("Removed old mod file {}", path.getFileName());
		} catch (IOException inUse) {
			// Only IOException defers the file, for instance a Windows sharing violation on a jar
			// the game has loaded.
			schedule(path.toAbsolutePath().normalize());
		}
	}

	private static synchronized void schedule(Path path) {
		PENDING.add(path);
		OriaLib.LOGGER.info("Old mod file {} is in use; it will be removed when the game closes", path.getFileName());
		// The first deferred file installs the hook; later ones only join the set.
		if (hookInstalled) return;
		hookInstalled = true;
		Runtime.getRuntime().addShutdownHook(new Thread(JarCleanup::runAtExit, "Oria jar cleanup"));
	}

	/**
	 * Runs on JVM exit. First retries every pending deletion in-process; only files that are
	 * still locked are handed on — to {@code deleteOnExit} outside Windows, or to a detached
	 * helper script on Windows.
	 */
	private static synchronized void runAtExit() {
		// removeIf drops each path that is now gone and keeps the ones that still fail.
		PENDING.removeIf(p -> {
			try {
				Files.deleteIfExists(p);
				return true;
			} catch (IOException stillLocked) {
				return false;
			}
		});
		if (PENDING.isEmpty()) return;
		if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
			PENDING.forEach(p -> p.toFile().deleteOnExit());
			return;
		}
		try {
			Path script = Files.createTempFile("oria-cleanup-", ".cmd");
			Files.writeString(script, script(PENDING), StandardCharsets.UTF_8);
			// The process is started but not waited for, so the JVM can finish exiting while the
			// script keeps retrying.
			new ProcessBuilder("cmd.exe", "/c", script.toString())
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD)
					.start();
		} catch (IOException e) {
			System.err.println("[Oria] Could not schedule removal of old mod files " + PENDING + ": " + e);
		}
	}

	/**
	 * Self-deleting Windows batch that retries deleting {@code files} until they are all
	 * gone, silently and bounded (at most 30 retries, pausing about 2&nbsp;s between them).
	 *
	 * <p>Each {@code %} in a path is doubled so that batch variable expansion turns it back
	 * into a literal {@code %} instead of corrupting the path.
	 */
	static String script(Set<Path> files) {
		StringBuilder del = new StringBuilder();
		StringBuilder done = new StringBuilder();
		for (Path p : files) {
			// For example, C:\a%b\x.jar becomes "C:\a%%b\x.jar", quoted so that spaces in paths
			// are kept.
			String q = "\"" + p.toString().replace("%", "%%") + "\"";
			del.append("del /f /q ").append(q).append(" >nul 2>&1\r\n");
			done.append("if exist ").append(q).append(" goto wait\r\n");
		}
		// The file is written as UTF-8, and chcp 65001 switches the console to that code page so
		// non-ASCII paths match. Each pass deletes all files, then jumps to wait if any still
		// exists. There, ping -n 3 to loopback pauses about two seconds, and once the counter
		// reaches 30 the script deletes itself through %~f0.
		return "@echo off\r\n"
				+ "chcp 65001 >nul\r\n"
				+ "set n=0\r\n"
				+ ":loop\r\n"
				+ del
				+ done
				+ "goto end\r\n"
				+ ":wait\r\n"
				+ "set /a n+=1\r\n"
				+ "if %n% geq 30 goto end\r\n"
				+ "ping -n 3 127.0.0.1 >nul\r\n"
				+ "goto loop\r\n"
				+ ":end\r\n"
				+ "del /f /q \"%~f0\" >nul 2>&1\r\n";
	}
}
