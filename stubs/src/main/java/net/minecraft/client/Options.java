/*
 * Stand-in for the game's options (the game is not served here): the language only.
 */
package net.minecraft.client;

public final class Options {
    public String languageCode = "en_us";
}
