/*
 * Stand-in for the game's font (the game is not served here): every character is 6 units wide.
 */
package net.minecraft.client.gui;

public final class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
