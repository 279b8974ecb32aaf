/*
 * Stand-in for the game's CPU image (the game is not served here): pixels kept as ABGR ints.
 */
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final int width;
    private final int height;
    private final int[] abgr;

    public NativeImage(Format format, int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.abgr = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setPixelABGR(int x, int y, int abgr) {
        this.abgr[y * width + x] = abgr;
    }

    public int getPixelABGR(int x, int y) {
        return abgr[y * width + x];
    }

    @Override
    public void close() {
    }
}
