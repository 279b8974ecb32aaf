/*
 * Minimal HTTP GET shared by Oria mods, over HttpURLConnection. A plain openConnection asks the
 * default ProxySelector, so the request follows the proxy settings, and the default Authenticator
 * answers proxy challenges. The whole body is read into memory, from the error stream for error
 * statuses.
 */
package fr.syvara.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Blocking GET with a timeout; call it off the client thread. */
public final class OriaHttp {
	private OriaHttp() {}

	/** Status and raw body of one response. */
	public record Response(int status, byte[] body) {
		public boolean ok() {
			return status >= 200 && status < 300;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** Whether {@code url} is an absolute https URL; malformed or null gives false. */
	public static boolean isHttps(String url) {
		try {
			URI uri = URI.create(url);
			return uri.getHost() != null && "https".equalsIgnoreCase(uri.getScheme());
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** GET {@code url} with the given request headers; connect and each read wait at most {@code timeoutMs}. */
	public static Response get(String url, Map<String, String> headers, int timeoutMs) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
		try {
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setUseCaches(false);
			headers.forEach(conn::setRequestProperty);
			int status = conn.getResponseCode();
			try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
				return new Response(status, in == null ? new byte[0] : in.readAllBytes());
			}
		} catch (RuntimeException e) {
			// A proxy selector refusing the request (a kill switch) has no checked way to say so,
			// and the JDK may wrap its UncheckedIOException once more.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof UncheckedIOException u) throw u.getCause();
			}
			throw e;
		} finally {
			conn.disconnect();
		}
	}
}
