/*
 * Stand-in for the game's chat text (the game is not served here): plain literal text.
 */
package net.minecraft.network.chat;

public record Component(String getString) {
    public static Component literal(String text) {
        return new Component(text);
    }
}
