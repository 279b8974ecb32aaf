/*
 * Queues rounded-fill, stroke, shadow and textured-image quads into the GUI render state as custom
 * elements drawn by the pipelines McCompat supplies. Each drawing call copies the current pose,
 * snaps the rectangle to physical pixels when the pose is a plain positive scale plus translation,
 * and stores pose, geometry, screen bounds and the active clip in a record that builds its four
 * vertices later. applyScissor and clearScissor must be called in matched pairs: they keep a
 * static stack of intersected clip rectangles next to the vanilla scissor, and every element
 * queued in between carries the top of that stack as its scissor area. This clip state is static,
 * so an unmatched applyScissor leaves its clip on every later element.
 */
package fr.syvara.panel.ui.draw;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.syvara.panel.compat.McCompat;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/** Primitives SDF exposees comme l'API GuiGraphics vanilla (fillRound / strokeRound / shadow / image). */
public final class OriaDraw {
    private OriaDraw() {}

    private static final RenderPipeline PIPELINE = McCompat.roundedPipeline();
    private static final RenderPipeline TEXTURED = McCompat.texturedPipeline();
    /**
     * Fixed-point scale for values packed into integer vertex attributes: one unit becomes 16
     * steps.
     */
    private static final float PACK = 16f;
    /**
     * Screen-space clip rectangles, each already intersected with the one below it, so nested
     * scissors can only shrink.
     */
    private static final ArrayDeque<ScreenRectangle> CLIP = new ArrayDeque<>();
    /**
     * Cached top of CLIP, or null when no scissor is active; clipNow hands it to each new element.
     */
    private static ScreenRectangle clip;

    /**
     * Rounds the rectangle to whole GUI units before enabling the vanilla scissor, then pushes
     * that same rectangle, mapped through the current pose and narrowed to the parent clip.
     */
    public static void applyScissor(GuiGraphicsExtractor g, float x, float y, float w, float h) {
        int x1 = Math.round(x);
        int y1 = Math.round(y);
        int x2 = Math.round(x + w);
        int y2 = Math.round(y + h);
        g.enableScissor(x1, y1, x2, y2);

        // Negative sizes are clamped to zero so a reversed rectangle gives an empty clip instead
        // of an invalid one.
        ScreenRectangle next = new ScreenRectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1))
                .transformMaxBounds(new Matrix3x2f(g.pose()));
        ScreenRectangle parent = CLIP.peek();
        CLIP.push(parent == null ? next : intersect(parent, next));
        clip = CLIP.peek();
    }

    /**
     * Disables the vanilla scissor and pops one level; an empty stack is not popped, so extra
     * calls simply leave clip at null.
     */
    public static void clearScissor(GuiGraphicsExtractor g) {
        g.disableScissor();
        if (!CLIP.isEmpty()) CLIP.pop();
        clip = CLIP.peek();
    }

    private static ScreenRectangle intersect(ScreenRectangle a, ScreenRectangle b) {
        int left = Math.max(a.left(), b.left());
        int top = Math.max(a.top(), b.top());
        int right = Math.min(a.right(), b.right());
        int bottom = Math.min(a.bottom(), b.bottom());
        // Disjoint rectangles give a zero-size rectangle, e.g. (0,0,10,10) and (20,0,5,5) yield
        // left 20, width 0.
        if (right <= left || bottom <= top) return new ScreenRectangle(left, top, 0, 0);
        return new ScreenRectangle(left, top, right - left, bottom - top);
    }

    private static ScreenRectangle clipNow() {
        return clip;
    }

    public static void fillRound(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int argb) {
        // Fills use edge 0 and the minimum 1.5-unit margin of extra quad around the shape.
        quad(g, x, y, w, h, radius, 0f, 1.5f, argb);
    }

    public static void strokeRound(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, float thickness, int argb) {
        // Rounds the thickness to a whole number of physical pixels, at least one, when the pose
        // allows it; e.g. thickness 0.5 at 3 pixels per unit is 1.5 px, rounded to 2, giving a
        // stroke of 2/3 unit. The margin grows with the stroke so a wide stroke still fits inside
        // the quad.
        if (thickness <= 0f) return;
        float ppu = pixelsPerUnit(g);
        float stroke = thickness;
        if (ppu > 0f) {
            stroke = Math.max(1f, Math.round(stroke * ppu)) / ppu;
        }
        quad(g, x, y, w, h, radius, stroke, Math.max(1.5f, stroke), argb);
    }

    /**
     * Returns physical pixels per GUI unit, or 0 when the pose rotates, skews, mirrors or scales x
     * and y differently, which strokeRound takes as no snapping.
     */
    public static float pixelsPerUnit(GuiGraphicsExtractor g) {
        if (g == null) return 0f;
        Matrix3x2fStack p = g.pose();
        if (p.m01() != 0f || p.m10() != 0f || p.m00() <= 0f || p.m00() != p.m11()) return 0f;
        return p.m00() * guiScale();
    }

    /**
     * Falls back to 1 when there is no client or window and never returns less than 1.
     */
    public static int guiScale() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null || mc.getWindow() == null ? 1 : Math.max(1, mc.getWindow().getGuiScale());
    }

    /**
     * Maps both edges to physical pixels, rounds them and maps back, keeping at least one pixel of
     * size. At gui scale 2 with an identity pose, x 10.3 and w 5.2 give edges 20.6 to 21 and 31.0
     * to 31, so x 10.5 and w 5.0; rotated, sheared or non-positive-scale poses are returned
     * unsnapped.
     */
    private static float[] snap(Matrix3x2f pose, float x, float y, float w, float h) {
        if (pose.m01() != 0f || pose.m10() != 0f || pose.m00() <= 0f || pose.m11() <= 0f) {
            return new float[] { x, y, w, h };
        }
        float gs = guiScale();
        float sx = pose.m00() * gs;
        float sy = pose.m11() * gs;
        float tx = pose.m20() * gs;
        float ty = pose.m21() * gs;
        float x0 = Math.round(tx + x * sx);
        float y0 = Math.round(ty + y * sy);
        float x1 = Math.max(x0 + 1f, Math.round(tx + (x + w) * sx));
        float y1 = Math.max(y0 + 1f, Math.round(ty + (y + h) * sy));
        return new float[] { (x0 - tx) / sx, (y0 - ty) / sy, (x1 - x0) / sx, (y1 - y0) / sy };
    }

    /**
     * Like snap, but the size is rounded on its own rather than from the rounded far edge, so an
     * image keeps the same pixel size wherever it lands; at gui scale 2, x 10.3 and w 5.2 give x
     * 10.5 and w round(10.4) = 10 px, i.e. 5.0 units.
     */
    private static float[] snapOrigin(Matrix3x2f pose, float x, float y, float w, float h) {
        if (pose.m01() != 0f || pose.m10() != 0f || pose.m00() <= 0f || pose.m11() <= 0f) {
            return new float[] { x, y, w, h };
        }
        float gs = guiScale();
        float sx = pose.m00() * gs;
        float sy = pose.m11() * gs;
        float tx = pose.m20() * gs;
        float ty = pose.m21() * gs;
        float x0 = Math.round(tx + x * sx);
        float y0 = Math.round(ty + y * sy);
        float pw = Math.max(1f, Math.round(w * sx));
        float ph = Math.max(1f, Math.round(h * sy));
        return new float[] { (x0 - tx) / sx, (y0 - ty) / sy, pw / sx, ph / sy };
    }

    public static void image(
        GuiGraphicsExtractor g,
        GpuTextureView view,
        GpuSampler sampler,
        float x,
        float y,
        float w,
        float h,
        int argb
    ) {
        // Nothing is queued without a texture view, a sampler or a positive size.
        if (g == null || view == null || sampler == null || w <= 0f || h <= 0f) return;
        // The pose is copied so the element keeps the transform in force at this call.
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        float[] r = snapOrigin(pose, x, y, w, h);
        x = r[0];
        y = r[1];
        w = r[2];
        h = r[3];
        // Bounds pad the snapped rectangle by one unit per side, rounded outward, then take the
        // screen-space box of the transformed rectangle.
        ScreenRectangle bounds = new ScreenRectangle((int) Math.floor(x) - 1, (int) Math.floor(y) - 1,
                (int) Math.ceil(w) + 2, (int) Math.ceil(h) + 2).transformMaxBounds(pose);
        g.guiRenderState.addGuiElement(new ImageElement(pose, view, sampler, x, y, w, h, argb,
                bounds, clipNow()));
    }

    public static void shadow(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, float spread) {
        // Drawn only for a positive spread, shifted down by a quarter of it, with the negated
        // spread as edge and the spread as margin so the quad reaches that far past the box.
        if (spread <= 0f) return;
        quad(g, x, y + spread * 0.25f, w, h, radius, -spread, spread, 0x66000000);
    }

    private static void quad(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, float edge, float margin, int argb) {
        if (g == null || w <= 0f || h <= 0f) return;
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        float[] s = snap(pose, x, y, w, h);
        x = s[0];
        y = s[1];
        w = s[2];
        h = s[3];
        // Radius is clamped to half the shorter side, e.g. w 20, h 10 and radius 8 give 5;
        // negative radii become 0.
        float r = Math.max(0f, Math.min(radius, Math.min(w, h) * 0.5f));
        float hx = w * 0.5f;
        float hy = h * 0.5f;
        float m = Math.max(margin, 1.5f);
        // Moving the pose to the rectangle centre lets the vertices use centre-relative
        // coordinates of plus or minus half size plus margin.
        pose.translate(x + hx, y + hy);

        // pad is at least hx + m and at least hy + m, so the square from -pad to pad covers the
        // whole quad before the pose maps it to screen bounds.
        int pad = (int) Math.ceil(hx + hy + m) + 2;
        ScreenRectangle bounds = new ScreenRectangle(-pad, -pad, pad * 2, pad * 2).transformMaxBounds(pose);
        g.guiRenderState.addGuiElement(new RoundElement(pose, hx, hy, r, edge, m, argb,
                bounds, clipNow()));
    }

    /**
     * One rounded quad in coordinates relative to its centre, drawn with PIPELINE.
     */
    private record RoundElement(
        Matrix3x2f pose,
        float halfW,
        float halfH,
        float radius,
        float edge,
        float margin,
        int argb,
        ScreenRectangle bounds,
        ScreenRectangle scissor
    ) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer consumer) {
            // UV carries each corner's local position, UV1 the packed half size and UV2 the packed
            // radius and edge, identical at all four corners.
            float reachX = halfW + margin;
            float reachY = halfH + margin;
            int packedW = packed(halfW);
            int packedH = packed(halfH);
            int packedR = packed(radius);
            int packedE = packed(edge);
            corner(consumer, -reachX, -reachY, packedW, packedH, packedR, packedE);
            corner(consumer, -reachX, reachY, packedW, packedH, packedR, packedE);
            corner(consumer, reachX, reachY, packedW, packedH, packedR, packedE);
            corner(consumer, reachX, -reachY, packedW, packedH, packedR, packedE);
        }

        /**
         * Converts to 1/16-unit fixed point and clamps to the signed 16-bit range, e.g. 5.5 gives
         * 88 and anything above about 2047.9 units saturates at 32767.
         */
        private static int packed(float value) {
            return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value * PACK)));
        }

        private void corner(VertexConsumer consumer, float x, float y, int packedW, int packedH, int packedR, int packedE) {
            consumer.addVertexWith2DPose(pose, x, y)
                .setColor(argb)
                .setUv(x, y)
                .setUv1(packedW, packedH)
                .setUv2(packedR, packedE);
        }

        @Override
        public RenderPipeline pipeline() {
            return PIPELINE;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public ScreenRectangle scissorArea() {
            return scissor;
        }
    }

    /**
     * One textured quad with UVs running 0 to 1 across the snapped rectangle, tinted by argb, in
     * the same corner order as RoundElement.
     */
    private record ImageElement(
        Matrix3x2f pose,
        GpuTextureView view,
        GpuSampler sampler,
        float x,
        float y,
        float w,
        float h,
        int argb,
        ScreenRectangle bounds,
        ScreenRectangle scissor
    ) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer consumer) {
            vertex(consumer, x, y, 0f, 0f);
            vertex(consumer, x, y + h, 0f, 1f);
            vertex(consumer, x + w, y + h, 1f, 1f);
            vertex(consumer, x + w, y, 1f, 0f);
        }

        private void vertex(VertexConsumer consumer, float px, float py, float u, float v) {
            consumer.addVertexWith2DPose(pose, px, py)
                .setColor(argb)
                .setUv(u, v);
        }

        @Override
        public RenderPipeline pipeline() {
            return TEXTURED;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.singleTexture(view, sampler);
        }

        @Override
        public ScreenRectangle scissorArea() {
            return scissor;
        }
    }
}
