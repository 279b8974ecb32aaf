/*
 * Stand-in for the game's blend functions (the game is not served here); names only.
 */
package com.mojang.blaze3d.pipeline;

public enum BlendFunction { TRANSLUCENT }
