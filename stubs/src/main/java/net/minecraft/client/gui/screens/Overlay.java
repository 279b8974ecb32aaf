/*
 * Stand-in for the game's loading overlay (the game is not served here); the stand-in shows none.
 */
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
