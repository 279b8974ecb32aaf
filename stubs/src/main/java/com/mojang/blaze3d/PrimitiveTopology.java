/*
 * Stand-in for the game's primitive topologies (the game is not served here); names only.
 */
package com.mojang.blaze3d;

public enum PrimitiveTopology { QUADS }
