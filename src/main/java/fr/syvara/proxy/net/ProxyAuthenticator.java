/*
 * Installs a process-wide Authenticator that supplies proxy credentials. ProxyProbe registers a
 * profile under host:port with pushTemporary for the length of a probe and removes it with
 * popTemporary, while setActive records the profile in normal use. A proxy challenge matching a
 * profile by host or numeric address and by port gets that profile's username and password. Every
 * other prompt goes to the authenticator that was default before install. install also lets it
 * answer Basic challenges on HTTPS tunnels, which the JDK otherwise never asks it for.
 */
package fr.syvara.proxy.net;

import fr.syvara.proxy.config.ProxyProfile;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers proxy auth challenges: a temporary profile being probed wins, then
 * the active one. Unrelated web prompts still reach the previous authenticator.
 */
public final class ProxyAuthenticator extends Authenticator {

	private static final Map<String, ProxyProfile> TEMPORARY = new ConcurrentHashMap<>();
	private static volatile ProxyProfile active;
	/**
	 * Captured once by install; forwarding to it lets prompts this class does not answer still be
	 * handled.
	 */
	private static Authenticator previous;
	private static boolean installed;

	private ProxyAuthenticator() {}

	public static synchronized void install() {
		// The flag keeps a repeated call from capturing this authenticator as its own previous.
		if (installed) return;
		previous = Authenticator.getDefault();
		// Read once by the JDK's HTTP client, before its first request.
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		Authenticator.setDefault(new ProxyAuthenticator());
		installed = true;
	}

	static void setActive(ProxyProfile profile) {
		active = profile;
	}

	static void pushTemporary(ProxyProfile profile) {
		TEMPORARY.put(key(profile.host(), profile.port()), profile);
	}

	static void popTemporary(ProxyProfile profile) {
		// The two-argument remove deletes the entry only while it still maps to this profile, so a
		// newer probe of the same host:port keeps its entry.
		TEMPORARY.remove(key(profile.host(), profile.port()), profile);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		String protocol = getRequestingProtocol() == null ? "" : getRequestingProtocol().toUpperCase(Locale.ROOT);
		// A challenge counts as a proxy one either by requestor type or by a protocol name
		// beginning with SOCKS.
		boolean proxyChallenge = getRequestorType() == RequestorType.PROXY || protocol.startsWith("SOCKS");
		if (proxyChallenge) {
			ProxyProfile match = match(getRequestingHost(), getRequestingSite(), getRequestingPort());
			if (match != null && match.hasCredentials()) {
				return new PasswordAuthentication(match.username(), match.password().toCharArray());
			}
		}
		// Keep this broker available for other mods and all non-proxy prompts.
		if (previous != null) {
			return previous.requestPasswordAuthenticationInstance(
					getRequestingHost(), getRequestingSite(), getRequestingPort(),
					getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
					getRequestingURL(), getRequestorType());
		}
		return null;
	}

	private static ProxyProfile match(String host, InetAddress site, int port) {
		ProxyProfile temporary = TEMPORARY.get(key(host, port));
		// Falls back to the numeric address, so a profile registered by IP still matches a
		// challenge naming a hostname.
		if (temporary == null && site != null) temporary = TEMPORARY.get(key(site.getHostAddress(), port));
		if (temporary != null) return temporary;

		ProxyProfile current = active;
		return current != null && current.port() == port
				&& (current.host().equalsIgnoreCase(host == null ? "" : host)
				|| site != null && current.host().equalsIgnoreCase(site.getHostAddress()))
				? current : null;
	}

	private static String key(String host, int port) {
		// Lower-cased so lookups ignore case: HOST with port 1080 and host with port 1080 share
		// the key host:1080.
		return (host == null ? "" : host.toLowerCase(Locale.ROOT)) + ':' + port;
	}
}
