/*
 * Stand-in for the game's texture address modes (the game is not served here); names only.
 */
package com.mojang.blaze3d.textures;

public enum AddressMode { CLAMP_TO_EDGE }
