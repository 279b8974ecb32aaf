/*
 * Supplies the SLF4J logger named "oria" used across the library.
 */
package fr.syvara.lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holder for the logger shared by Oria Lib. */
public final class OriaLib {
	public static final Logger LOGGER = LoggerFactory.getLogger("oria");

	private OriaLib() {}
}
