/*
 * Checks a proxy profile and reports any failure as a ProbeException carrying a translation key.
 * handshake opens a direct TCP socket to the proxy and, for SOCKS5, runs method negotiation and
 * the optional username/password step, returning elapsed milliseconds; KillSwitch uses it as its
 * heartbeat. publicIp fetches the public-IP echo service through the proxy while the profile is
 * registered with ProxyAuthenticator. classify walks an exception's cause chain to pick a key, and
 * ProxyRouter reuses it for failed Netty handshakes.
 */
package fr.syvara.proxy.net;

import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.config.ProxyType;

import io.netty.handler.proxy.ProxyConnectException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Proxy health checks failing with translation keys a player can act on:
 * refused, auth required, bad credentials, not a proxy, timeout.
 */
public final class ProxyProbe {

	/** Public-IP echo service queried through the proxy; the system property oria.proxy.ipEcho replaces it. */
	private static final String IP_ECHO = "https://api.ipify.org";

	private ProxyProbe() {}

	/** Carries a translation key; render with {@code OriaLang.get}. */
	public static final class ProbeException extends IOException {
		public final String key;
		public ProbeException(String key, Throwable cause) {
			// The key doubles as the message, so logs show it even where the field is not read.
			super(key, cause);
			this.key = key;
		}
	}

	/**
	 * Connects to the proxy directly and, for SOCKS5, runs its greeting and
	 * authentication, never contacting any target. Returns the elapsed milliseconds.
	 */
	public static long handshake(ProxyProfile profile, int timeoutMs) throws ProbeException {
		long start = System.nanoTime();
		// Proxy.NO_PROXY keeps the probe socket itself from being routed through a configured
		// proxy.
		try (Socket socket = new Socket(Proxy.NO_PROXY)) {
			// Bounds each blocking read, while the connect call below gets its own limit from the
			// same value.
			socket.setSoTimeout(timeoutMs);
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(profile.host(), profile.port()), timeoutMs);
			if (profile.type() == ProxyType.SOCKS5) socks5Greeting(socket, profile);
			// Integer division truncates, so 4.9 ms elapsed is reported as 4.
			return (System.nanoTime() - start) / 1_000_000L;
		} catch (ProbeException e) {
			throw e;
		} catch (IOException e) {
			throw new ProbeException(classify(e), e);
		}
	}

	private static void socks5Greeting(Socket s, ProxyProfile profile) throws IOException {
		OutputStream out = s.getOutputStream();
		DataInputStream in = new DataInputStream(s.getInputStream());
		boolean auth = profile.hasCredentials();
		// SOCKS5 greeting: version 5, one method offered, then 2 for username/password or 0 for no
		// authentication.
		out.write(auth ? new byte[] {5, 1, 2} : new byte[] {5, 1, 0});
		out.flush();
		int ver = in.readUnsignedByte();
		int method = in.readUnsignedByte();
		if (ver != 5) throw new ProbeException("oria.proxy.fail.not_socks5", null);
		// 0xFF means the server accepted none of the offered methods: offered credentials were
		// refused, or the proxy demands credentials that were not offered.
		if (method == 0xFF) throw new ProbeException(auth ? "oria.proxy.fail.auth" : "oria.proxy.fail.auth_required", null);
		if (method == 2) {
			// Username/password sub-negotiation (RFC 1929).
			byte[] user = profile.username().getBytes(StandardCharsets.UTF_8);
			byte[] pass = profile.password().getBytes(StandardCharsets.UTF_8);
			// RFC 1929 stores each length in one byte; the limit applies to UTF-8 bytes, not
			// characters.
			if (user.length > ProxyProfile.MAX_FIELD || pass.length > ProxyProfile.MAX_FIELD) {
				throw new ProbeException("oria.proxy.error.credentials_too_long", null);
			}
			// Layout is version 1, user length, user, password length, password; user "ab" and
			// password "xyz" give 3 + 2 + 3 = 8 bytes.
			byte[] req = new byte[3 + user.length + pass.length];
			req[0] = 1;
			req[1] = (byte) user.length;
			System.arraycopy(user, 0, req, 2, user.length);
			req[2 + user.length] = (byte) pass.length;
			System.arraycopy(pass, 0, req, 3 + user.length, pass.length);
			out.write(req);
			out.flush();
			// Zeroed after sending so the password bytes do not stay in this buffer.
			Arrays.fill(req, (byte) 0);
			in.readUnsignedByte(); // sub-negotiation version
			// A nonzero status byte means the proxy rejected the credentials.
			if (in.readUnsignedByte() != 0) throw new ProbeException("oria.proxy.fail.auth", null);
		} else if (method != 0) {
			throw new ProbeException("oria.proxy.fail.not_socks5", null);
		}
	}

	/** The vantage IP the proxy presents on OUR behalf - proof traffic goes out masked. */
	public static String publicIp(ProxyProfile profile, int timeoutMs) throws ProbeException {
		// No credentials in the URL: they would leak into logs. The echo endpoint
		// is public, and the authenticator answers the proxy challenge for us.
		ProxyAuthenticator.pushTemporary(profile);
		HttpURLConnection conn = null;
		try {
			var url = URI.create(System.getProperty("oria.proxy.ipEcho", IP_ECHO)).toURL();
			conn = (HttpURLConnection) url.openConnection(ProxyRuntime.javaProxy(profile));
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "OriaProxy");
			int code = conn.getResponseCode();
			// 407 is Proxy Authentication Required, so the credentials were missing or refused.
			if (code == 407) throw new ProbeException("oria.proxy.fail.auth", null);
			if (code != 200) throw new ProbeException("oria.proxy.fail.ip_lookup", null);
			try (BufferedReader r = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				String ip = r.readLine();
				// Only the first line is read; a missing, blank or over-64-character line fails
				// the lookup.
				if (ip == null || ip.isBlank() || ip.length() > 64) {
					throw new ProbeException("oria.proxy.fail.ip_lookup", null);
				}
				return ip.trim();
			}
		} catch (ProbeException e) {
			throw e;
		} catch (IOException e) {
			throw new ProbeException(classify(e), e);
		} finally {
			if (conn != null) conn.disconnect();
			ProxyAuthenticator.popTemporary(profile);
		}
	}

	/** Map any throwable to the translation key that explains it. */
	public static String classify(Throwable e) {
		// Checks from the outermost exception inward, and the first link that matches wins; within
		// a link, type checks come before message text.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ProbeException pe) return pe.key;
			if (t instanceof SocketTimeoutException) return "oria.proxy.fail.timeout";
			if (t instanceof UnknownHostException) return "oria.proxy.fail.unknown_host";
			// Netty's ProxyConnectException is a ConnectException for any handshake failure; its
			// message tells which.
			if (t instanceof ConnectException && !(t instanceof ProxyConnectException)
					|| t instanceof NoRouteToHostException) {
				return "oria.proxy.fail.refused";
			}
			if (t instanceof EOFException) return "oria.proxy.fail.closed";
			String msg = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.ROOT);
			// Message matching covers exceptions whose type says nothing; a message containing 407
			// maps to the auth key.
			if (msg.contains("auth") || msg.contains("407")) return "oria.proxy.fail.auth";
			if (msg.contains("timed out") || msg.contains("timeout")) return "oria.proxy.fail.timeout";
		}
		// Reached for a null argument or when no link matches.
		return "oria.proxy.fail.other";
	}
}
