/*
 * Stand-in for the game's command registry access (the game is not served here); the mod's
 * commands use none of it.
 */
package net.minecraft.commands;

public interface CommandBuildContext {
}
