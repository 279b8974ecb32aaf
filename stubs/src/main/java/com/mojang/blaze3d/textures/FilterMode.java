/*
 * Stand-in for the game's texture filter modes (the game is not served here); names only.
 */
package com.mojang.blaze3d.textures;

public enum FilterMode { LINEAR }
