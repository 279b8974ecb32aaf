/*
 * Stand-in for the game's typed character (the game is not served here).
 */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
