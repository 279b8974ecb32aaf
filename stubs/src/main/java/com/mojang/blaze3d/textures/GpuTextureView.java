/*
 * Stand-in for the game's texture view (the game is not served here).
 */
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) implements AutoCloseable {
    @Override
    public void close() {
    }
}
