/*
 * Stand-in for the game's GPU formats (the game is not served here); names only.
 */
package com.mojang.blaze3d;

public enum GpuFormat { RGB32_FLOAT, RGBA8_UNORM, RG32_FLOAT, RG16_SINT }
