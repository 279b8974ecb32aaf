/*
 * The process-wide ProxySelector. http and https requests are routed by ProxyRuntime.webProxyOrThrow:
 * through the active profile's proxy when web routing is on, refused when the kill switch applies,
 * and otherwise, like every other URI, handed to the selector that was default before install.
 */
package fr.syvara.proxy.net;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

/** Sends the JVM's web requests through the proxy the runtime chose. */
public final class OriaProxySelector extends ProxySelector {

	/** Captured once by install; it answers every request this class does not route. */
	private static ProxySelector previous;
	private static boolean installed;

	private OriaProxySelector() {}

	public static synchronized void install() {
		// The flag keeps a repeated call from capturing this selector as its own previous.
		if (installed) return;
		previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new OriaProxySelector());
		installed = true;
	}

	@Override
	public List<Proxy> select(URI uri) {
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		if (scheme.equals("http") || scheme.equals("https")) {
			try {
				// A null fallback comes back when the runtime leaves this host alone.
				Proxy proxy = ProxyRuntime.webProxyOrThrow(uri.getHost(), null);
				if (proxy != null) return List.of(proxy);
			} catch (IOException blocked) {
				throw new UncheckedIOException(blocked);
			}
		}
		return previous != null ? previous.select(uri) : List.of(Proxy.NO_PROXY);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException e) {
		if (previous != null) previous.connectFailed(uri, address, e);
	}
}
