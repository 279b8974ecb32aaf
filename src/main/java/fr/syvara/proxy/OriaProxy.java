/*
 * Holds the mod identifier and the single logger shared across the proxy classes; it cannot be
 * instantiated.
 */
package fr.syvara.proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared identity for the proxy mod. */
public final class OriaProxy {
    public static final String MOD_ID = "oria-proxy";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private OriaProxy() {
    }
}
