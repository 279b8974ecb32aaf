/*
 * Stand-in for the game's GPU command encoder (the game is not served here): an upload copies the
 * image's ABGR pixels into the texture as ARGB.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;

public final class CommandEncoder {
    public void writeToTexture(GpuTexture texture, NativeImage image) {
        int[] out = texture.pixels();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getPixelABGR(x, y);
                out[y * texture.getWidth() + x] = (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
            }
        }
    }
}
