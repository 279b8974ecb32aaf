/*
 * Stand-in for the game's camera (the game is not served here); the stand-in has no world.
 */
package net.minecraft.client;

public final class Camera {
}
