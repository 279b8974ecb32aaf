/*
 * Tracks proxied game connections and drops them when their proxy stops answering. ProxyRouter
 * registers each proxied Connection with track and reports a finished handshake through connected.
 * The thread launched by start probes the proxy of the first live connection with
 * ProxyProbe.handshake after each HEARTBEAT_SECONDS delay. MAX_FAILURES failed probes in a row
 * call kill, which disconnects every live connection and records the reason key. state combines
 * ProxyRuntime's snapshot with these fields.
 */
package fr.syvara.proxy.net;

import fr.syvara.lib.OriaLang;
import fr.syvara.proxy.OriaProxy;
import fr.syvara.proxy.config.ProxyProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

/**
 * The IP-leak protector. A heartbeat on its own daemon thread, off the game
 * tick, repeats the proxy handshake while proxied connections are live. When
 * the proxy stops answering for {@link #MAX_FAILURES} beats in a row, every
 * proxied connection is dropped.
 */
public final class KillSwitch {

	private KillSwitch() {}

	public enum State { OFF, READY, ACTIVE, LOST, BLOCKED }

	public static final int HEARTBEAT_SECONDS = 5;
	/** Consecutive failed beats before we consider the proxy dead and drop the connections. */
	public static final int MAX_FAILURES = 2;
	public static final int PROBE_TIMEOUT_MS = 4000;

	/**
	 * Weakly keyed so a Connection released elsewhere can be collected; iteration still needs a
	 * lock on the map itself, as live takes.
	 */
	private static final Map<Connection, ProxyProfile> TRACKED =
			Collections.synchronizedMap(new WeakHashMap<>());

	private static ScheduledExecutorService heartbeat;
	/**
	 * Consecutive failed beats, zeroed by a successful probe, a beat with no live connection,
	 * connected, or reaching the limit.
	 */
	private static final AtomicInteger FAILURES = new AtomicInteger();
	/** Translation key of the last kill reason, for the settings UI; cleared on reconnect. */
	private static volatile String lostKey;
	/**
	 * -1 until a latency is measured; connected skips negative values, so an unknown time never
	 * overwrites a known one.
	 */
	private static volatile long lastLatencyMs = -1;

	public static synchronized void start() {
		// A second call keeps the running scheduler instead of starting another thread.
		if (heartbeat != null) return;
		heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Oria Proxy heartbeat");
			t.setDaemon(true);
			return t;
		});
		// Fixed delay rather than fixed rate, so a probe blocking up to PROBE_TIMEOUT_MS pushes
		// the next beat back instead of letting beats queue up.
		heartbeat.scheduleWithFixedDelay(KillSwitch::beat,
				HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
	}

	static void track(Connection connection, ProxyProfile profile) {
		TRACKED.put(connection, profile);
	}

	/** A proxied connection came up: we are protected again. */
	static void connected(long latencyMs) {
		lostKey = null;
		FAILURES.set(0);
		if (latencyMs >= 0) lastLatencyMs = latencyMs;
	}

	/** Clear a lost state once the player accepts the warning. */
	public static void resetLost() {
		lostKey = null;
	}

	/**
	 * Returns a copied list so callers can disconnect without holding the map lock; entries still
	 * connecting stay in the map but are not returned.
	 */
	private static List<Map.Entry<Connection, ProxyProfile>> live() {
		List<Map.Entry<Connection, ProxyProfile>> out = new ArrayList<>();
		synchronized (TRACKED) {
			// Drop finished entries so the weak map can release closed sockets.
			TRACKED.entrySet().removeIf(e -> !e.getKey().isConnected() && !e.getKey().isConnecting());
			for (var e : TRACKED.entrySet()) {
				if (e.getKey().isConnected()) out.add(Map.entry(e.getKey(), e.getValue()));
			}
		}
		return out;
	}

	public static boolean hasProxiedConnection() {
		return !live().isEmpty();
	}

	private static void beat() {
		try {
			List<Map.Entry<Connection, ProxyProfile>> conns = live();
			if (conns.isEmpty()) {
				FAILURES.set(0);
				return;
			}
			// Only the first live connection's proxy is probed.
			ProxyProfile profile = conns.getFirst().getValue();
			try {
				lastLatencyMs = ProxyProbe.handshake(profile, PROBE_TIMEOUT_MS);
				FAILURES.set(0);
			} catch (ProxyProbe.ProbeException e) {
				int failed = FAILURES.incrementAndGet();
				OriaProxy.LOGGER.warn("Oria Proxy heartbeat failed ({}/{}): {}",
						failed, MAX_FAILURES, e.key);
				// With MAX_FAILURES at 2, the second failing beat in a row calls kill; the count
				// is zeroed first so later beats start from nothing.
				if (failed >= MAX_FAILURES) {
					FAILURES.set(0);
					kill(e.key);
				}
			}
		} catch (Throwable t) {
			OriaProxy.LOGGER.error("Oria Proxy heartbeat error", t);
		}
	}

	/**
	 * Drop every proxied connection - the IP-leak protection - and remember
	 * {@code reasonKey} as the lost reason.
	 */
	public static void kill(String reasonKey) {
		// Stored before the emptiness check, so state() reports LOST even when nothing was
		// connected to drop.
		lostKey = reasonKey;
		List<Map.Entry<Connection, ProxyProfile>> conns = live();
		if (conns.isEmpty()) return;
		Component msg = Component.literal(
				OriaLang.get("oria.proxy.kill.disconnect", OriaLang.get(reasonKey)));
		for (var e : conns) {
			try {
				e.getKey().disconnect(msg);
			} catch (Throwable t) {
				OriaProxy.LOGGER.error("Oria Proxy kill switch: disconnect failed", t);
			}
		}
		OriaProxy.LOGGER.warn("Oria Proxy kill switch: {} connection(s) dropped ({})",
				conns.size(), reasonKey);
	}

	/**
	 * Order decides precedence: disabled beats blocking, blocking beats a live connection, and a
	 * live connection hides a stored lost reason.
	 */
	public static State state() {
		ProxyRuntime.Snapshot s = ProxyRuntime.snapshot();
		if (!s.enabled()) return State.OFF;
		if (s.blocking()) return State.BLOCKED;
		if (hasProxiedConnection()) return State.ACTIVE;
		return lostKey != null ? State.LOST : State.READY;
	}

	public static String lostKey() {
		return lostKey;
	}

	public static long lastLatencyMs() {
		return lastLatencyMs;
	}
}
