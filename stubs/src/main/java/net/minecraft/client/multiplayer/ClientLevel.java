/*
 * Stand-in for the game's client world (the game is not served here); the stand-in never joins one.
 */
package net.minecraft.client.multiplayer;

public final class ClientLevel {
}
