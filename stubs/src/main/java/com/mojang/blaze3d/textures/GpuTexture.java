/*
 * Stand-in for the game's GPU texture (the game is not served here): ARGB pixels kept in memory
 * so the stand-in's frame painter can draw them.
 */
package com.mojang.blaze3d.textures;

public final class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private final int[] argb;

    public GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.argb = new int[width * height];
    }

    public String getLabel() { return label; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int[] pixels() { return argb; }

    @Override
    public void close() {
    }
}
