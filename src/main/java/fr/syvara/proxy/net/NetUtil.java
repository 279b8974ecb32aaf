/*
 * Classifies hosts and addresses as local (loopback, wildcard, private, link-local or IPv6
 * unique-local) without a DNS lookup: strings are only parsed as literals, and the one name
 * treated as local is localhost, ignoring case.
 */
package fr.syvara.proxy.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

/** Address classification shared by every routing decision in the mod. */
public final class NetUtil {

	private NetUtil() {}

	/** A literal IPv4 / IPv6 address, or null for names (`192.168.0.10`, `fd12::1`). */
	public static InetAddress literal(String host) {
		if (host == null || host.isEmpty()) return null;
		// Strips brackets so [fd12::1] parses like fd12::1; ofLiteral throws
		// IllegalArgumentException for names, which becomes null.
		String h = host.startsWith("[") && host.endsWith("]")
				? host.substring(1, host.length() - 1) : host; // bracketed IPv6
		try {
			return InetAddress.ofLiteral(h);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean isLocalTarget(InetSocketAddress target) {
		if (target == null) return false;
		// An unresolved address carries no InetAddress, so its host string is reparsed as a
		// literal.
		InetAddress addr = target.isUnresolved() ? literal(target.getHostString()) : target.getAddress();
		if (addr == null) return "localhost".equals(target.getHostString().toLowerCase(Locale.ROOT));
		return isLocal(addr);
	}

	public static boolean isLocalHost(String host) {
		if (host == null) return false;
		InetAddress addr = literal(host);
		if (addr == null) return "localhost".equals(host.toLowerCase(Locale.ROOT));
		return isLocal(addr);
	}

	public static boolean isLocal(InetAddress addr) {
		// For example fd12::1 starts with byte 0xFD, and 0xFD & 0xFE is 0xFC, so it counts as
		// local, as does fc00::1.
		return addr.isLoopbackAddress() || addr.isAnyLocalAddress()
				|| addr.isSiteLocalAddress() || addr.isLinkLocalAddress()
				// fc00::/7 unique-local: the IPv6 flavour of 192.168/10/172.16
				|| addr instanceof Inet6Address && (addr.getAddress()[0] & 0xFE) == 0xFC;
	}
}
