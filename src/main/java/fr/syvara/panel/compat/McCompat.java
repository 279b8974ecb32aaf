/*
 * Wraps the Minecraft client calls the panel needs: the current screen, overlay and HUD state, the
 * tab list, the main camera, GPU pipelines and textures, and the game version. Each accessor
 * fetches Minecraft.getInstance() on every call instead of caching it. The two pipeline factories
 * each define a vertex format and then share finish, which differs between them only in the
 * pipeline location and an extra sampler bind group for the textured variant. createRgbaTexture
 * asks the render device for a texture, and minecraftVersion reads the Fabric loader's metadata.
 */
package fr.syvara.panel.compat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

/**
 * Single door into Minecraft. The panel goes through these methods for
 * screens, HUD, camera and rendering pipelines, so version-specific calls
 * stay in this file.
 */
public final class McCompat {
    private McCompat() {
    }

    public static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    public static void setScreen(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    public static boolean hasOverlay() {
        // True while the client reports any overlay.
        return Minecraft.getInstance().gui.overlay() != null;
    }

    public static boolean hudHidden() {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    public static PlayerTabOverlay tabList() {
        return Minecraft.getInstance().gui.hud.getTabList();
    }

    public static Camera mainCamera() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    /**
     * Rounded-rectangle colored-quad pipeline, assembled from the
     * DYNAMIC_TRANSFORMS + PROJECTION bind-group layouts.
     */
    public static RenderPipeline roundedPipeline() {
        Identifier shader = Identifier.fromNamespaceAndPath("oria-panel", "core/round_rect");
        // Attribute order fixes the vertex layout and must match the inputs of the core/round_rect
        // shader: a float position, an RGBA8 colour, a float UV pair and two signed 16-bit pairs.
        VertexFormat format = VertexFormat.builder(0)
                .addAttribute("Position", GpuFormat.RGB32_FLOAT)
                .addAttribute("Color", GpuFormat.RGBA8_UNORM)
                .addAttribute("UV0", GpuFormat.RG32_FLOAT)
                .addAttribute("UV1", GpuFormat.RG16_SINT)
                .addAttribute("UV2", GpuFormat.RG16_SINT)
                .build();
        // rounded = true selects the round_rect location and leaves out the sampler bind group.
        return finish(shader, format, true);
    }

    /**
     * 2D colored quads with one bound texture slot (Sampler0).
     */
    public static RenderPipeline texturedPipeline() {
        Identifier shader = Identifier.fromNamespaceAndPath("oria-panel", "core/tex");
        // The same layout as the rounded format but without the two 16-bit pairs, and it must
        // match the core/tex shader.
        VertexFormat format = VertexFormat.builder(0)
                .addAttribute("Position", GpuFormat.RGB32_FLOAT)
                .addAttribute("Color", GpuFormat.RGBA8_UNORM)
                .addAttribute("UV0", GpuFormat.RG32_FLOAT)
                .build();
        // rounded = false selects the tex location and adds the SAMPLER0 bind group.
        return finish(shader, format, false);
    }

    private static RenderPipeline finish(Identifier shader, VertexFormat format, boolean rounded) {
        // One shader identifier serves both stages, culling is off so quad winding does not
        // matter, blending is translucent, and no depth-stencil state is given.
        var builder = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("oria-panel",
                        rounded ? "pipeline/round_rect" : "pipeline/tex"))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withCull(false)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(Optional.empty());
        // Both pipelines get these two layouts in this order; the textured one adds the sampler
        // layout third.
        builder.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS);
        builder.withBindGroupLayout(BindGroupLayouts.PROJECTION);
        if (!rounded) {
            builder.withBindGroupLayout(BindGroupLayouts.SAMPLER0);
        }
        // The format is bound at vertex binding 0 with QUADS topology, so each rectangle is sent
        // as four vertices.
        return builder.withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build();
    }

    /**
     * RGBA8 texture created on the GPU device.
     */
    public static GpuTexture createRgbaTexture(String name, int width, int height) {
        // usage flags bitmask
        int usage = 5;
        GpuDevice device = RenderSystem.getDevice();
        // The texture takes the caller's width and height in RGBA8 format, with both trailing
        // counts set to 1.
        return device.createTexture(name, usage, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
    }

    /** The running Minecraft version, or an empty string if unknown. */
    public static String minecraftVersion() {
        // When the loader has no container with the id "minecraft", the empty-string fallback is
        // returned.
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }
}
