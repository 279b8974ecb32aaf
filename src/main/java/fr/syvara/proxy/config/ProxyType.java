/*
 * Lists the two upstream protocols, each with a display label, and parses stored names
 * case-insensitively.
 */
package fr.syvara.proxy.config;

/** Upstream proxy protocol. */
public enum ProxyType {
    SOCKS5("SOCKS5"),
    HTTP("HTTP");

    public final String label;

    ProxyType(String label) {
        this.label = label;
    }

    /** Lenient parse for config files: unknown values fall back to SOCKS5, never throw. */
    public static ProxyType parse(String value) {
        if (value != null) {
            for (ProxyType type : values()) {
                // Example: " http " matches HTTP; socks4, an empty string and null all give
                // SOCKS5.
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return SOCKS5;
    }
}
