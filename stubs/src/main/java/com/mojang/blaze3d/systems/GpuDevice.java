/*
 * Stand-in for the game's render device (the game is not served here; no renderer is rebuilt):
 * textures live in memory, samplers carry nothing.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.OptionalDouble;

public final class GpuDevice {
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height,
                                    int depth, int mipLevels) {
        return new GpuTexture(label, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuSampler createSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag,
                                    int anisotropy, OptionalDouble maxLod) {
        return new GpuSampler();
    }
}
