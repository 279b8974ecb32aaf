/*
 * Stand-in for the game's shader bind group layouts (the game is not served here); names only.
 */
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
    private BindGroupLayouts() {}

    public static final String DYNAMIC_TRANSFORMS = "DynamicTransforms";
    public static final String PROJECTION = "Projection";
    public static final String SAMPLER0 = "Sampler0";
}
