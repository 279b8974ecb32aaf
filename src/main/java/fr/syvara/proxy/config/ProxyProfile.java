/*
 * Immutable record of one proxy endpoint with optional credentials. The compact constructor
 * normalises input so that no component is null: name and host are trimmed, a missing type becomes
 * SOCKS5, and null credentials become empty strings. Each with-method builds a new record and so
 * passes through the same normalisation. validate reports the first problem as a translation key,
 * and endpoint, displayName and toString format the profile without the password.
 */
package fr.syvara.proxy.config;

import java.util.Locale;

/**
 * One saved remote endpoint. Saving a profile does NOT route traffic by itself: routing also needs the
 * global {@code enabled} switch and the profile being the active one (see {@link ProxyConfig}).
 */
public record ProxyProfile(String name, ProxyType type, String host, int port,
                           String username, String password) {

    /** SOCKS5 user/password fields are length-prefixed by a single byte. */
    public static final int MAX_FIELD = 255;

    /**
     * Credentials are not trimmed, so spaces at either end of a username or password are kept.
     */
    public ProxyProfile {
        name = clean(name);
        type = type == null ? ProxyType.SOCKS5 : type;
        host = clean(host);
        username = username == null ? "" : username;
        password = password == null ? "" : password;
    }

    public static ProxyProfile blank(String name) {
        // 1080 is the usual SOCKS port. The empty host makes validate report host_missing until
        // one is entered.
        return new ProxyProfile(name, ProxyType.SOCKS5, "", 1080, "", "");
    }

    public boolean hasCredentials() {
        // Either field alone counts, so a username with an empty password still has credentials.
        return !username.isEmpty() || !password.isEmpty();
    }

    /** Translation key of the problem to show next to the profile, {@code null} when it is usable. */
    public String validate() {
        if (host.isEmpty()) {
            return "oria.proxy.error.host_missing";
        }
        // Reject over-long hosts and hosts containing whitespace/control characters, '/' or '@'.
        if (host.length() > MAX_FIELD || host.chars().anyMatch(c -> c <= ' ' || c == '/' || c == '@')) {
            return "oria.proxy.error.host_invalid";
        }
        // A profile loaded without a port reads as 0 and stops here.
        if (port < 1 || port > 65_535) {
            return "oria.proxy.error.port_invalid";
        }
        if (username.length() > MAX_FIELD || password.length() > MAX_FIELD) {
            return "oria.proxy.error.credentials_too_long";
        }
        // For SOCKS5, half-filled credentials are a configuration mistake, not "no auth".
        if (type == ProxyType.SOCKS5 && username.isEmpty() != password.isEmpty()) {
            return "oria.proxy.error.credentials_incomplete";
        }
        return null;
    }

    public String endpoint() {
        // Example: host ::1 with port 1080 gives [::1]:1080. A host already written as [::1] is
        // left as is, and proxy.local gives proxy.local:1080.
        String h = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        return h + ":" + port;
    }

    public String displayName() {
        return name.isEmpty() ? endpoint() : name;
    }

    public ProxyProfile withName(String v) {
        return new ProxyProfile(v, type, host, port, username, password);
    }

    public ProxyProfile withType(ProxyType v) {
        return new ProxyProfile(name, v, host, port, username, password);
    }

    public ProxyProfile withHost(String v) {
        return new ProxyProfile(name, type, v, port, username, password);
    }

    public ProxyProfile withPort(int v) {
        return new ProxyProfile(name, type, host, v, username, password);
    }

    public ProxyProfile withUsername(String v) {
        return new ProxyProfile(name, type, host, port, v, password);
    }

    public ProxyProfile withPassword(String v) {
        return new ProxyProfile(name, type, host, port, username, v);
    }

    @Override
    public String toString() {
        // Never include the password in this string.
        return "ProxyProfile[" + displayName() + " " + type.name().toLowerCase(Locale.ROOT)
                + "://" + endpoint() + (hasCredentials() ? " (auth)" : "") + "]";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
