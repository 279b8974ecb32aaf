/*
 * Stand-in for the game's player list overlay (the game is not served here); it holds nothing.
 */
package net.minecraft.client.gui.components;

public final class PlayerTabOverlay {
}
