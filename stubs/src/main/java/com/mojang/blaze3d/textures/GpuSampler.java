/*
 * Stand-in for the game's texture sampler (the game is not served here); it carries nothing.
 */
package com.mojang.blaze3d.textures;

public final class GpuSampler {
}
