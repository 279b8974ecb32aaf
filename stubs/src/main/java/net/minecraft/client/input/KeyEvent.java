/*
 * Stand-in for the game's key press (the game is not served here); GLFW key codes and modifiers.
 */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 256; }
    public boolean isCycleFocus() { return key == 258; }
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
}
