/*
 * Part of the stand-in game's start (the game is not served here; no renderer is rebuilt): paints
 * one recorded frame into a PNG with Java2D, in window pixels. Textured elements are drawn from
 * their in-memory texture, tinted; the mod's rounded quads become plain rounded boxes, filled or
 * outlined as their packed edge says, and shadows are left out; font text is drawn in a plain
 * monospaced face. Each element keeps its scissor.
 */
package net.minecraft.client.main;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

final class FramePainter {
    private FramePainter() {}

    static void write(GuiGraphicsExtractor frame, int scale, Path file) throws IOException {
        BufferedImage image = new BufferedImage(frame.guiWidth() * scale, frame.guiHeight() * scale,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(scale, scale);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, frame.guiWidth(), frame.guiHeight());
        for (GuiElementRenderState e : frame.guiRenderState.elements()) {
            ScreenRectangle clip = e.scissorArea();
            g.setClip(clip == null ? null : new java.awt.Rectangle(clip.left(), clip.top(), clip.width(), clip.height()));
            Corners c = new Corners();
            e.buildVertices(c);
            if (e instanceof GuiGraphicsExtractor.Flat flat && flat.text() != null) {
                g.setColor(new Color(flat.argb(), true));
                g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.round(10 * flat.pose().m00())));
                g.drawString(flat.text(), c.minX, c.maxY - 1);
            } else if (e.textureSetup().texture() != null) {
                var at = new java.awt.geom.AffineTransform(c.maxX - c.minX, 0, 0, c.maxY - c.minY, c.minX, c.minY);
                BufferedImage img = tinted(e.textureSetup().texture().texture(), c.argb);
                at.scale(1.0 / img.getWidth(), 1.0 / img.getHeight());
                g.drawImage(img, at, null);
            } else if (c.edge >= 0) {
                // Rounded quads carry their half size, radius and edge in 1/16 units of local space.
                float k = c.maxU > c.minU ? (c.maxX - c.minX) / (c.maxU - c.minU) : 1f;
                float hw = c.halfW > 0 ? c.halfW / 16f * k : (c.maxX - c.minX) / 2;
                float hh = c.halfH > 0 ? c.halfH / 16f * k : (c.maxY - c.minY) / 2;
                float cx = (c.minX + c.maxX) / 2, cy = (c.minY + c.maxY) / 2, r = c.radius / 16f * k * 2;
                var box = new RoundRectangle2D.Float(cx - hw, cy - hh, hw * 2, hh * 2, r, r);
                g.setColor(new Color(c.argb, true));
                if (c.edge > 0) {
                    g.setStroke(new BasicStroke(c.edge / 16f * k));
                    g.draw(box);
                } else {
                    g.fill(box);
                }
            }
        }
        g.dispose();
        Files.createDirectories(file.toAbsolutePath().getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    private static BufferedImage tinted(GpuTexture texture, int tint) {
        BufferedImage out = new BufferedImage(texture.getWidth(), texture.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int[] px = texture.pixels();
        for (int i = 0; i < px.length; i++) {
            int c = px[i], rgb = 0;
            for (int shift = 0; shift <= 24; shift += 8) {
                rgb |= ((c >>> shift & 0xFF) * (tint >>> shift & 0xFF) / 255) << shift;
            }
            out.setRGB(i % texture.getWidth(), i / texture.getWidth(), rgb);
        }
        return out;
    }

    /** Collects an element's corners: their screen box, local box, colour and packed extras. */
    private static final class Corners implements VertexConsumer {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE;
        int argb, halfW, halfH, radius, edge;

        @Override
        public VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
            Vector2f p = pose.transformPosition(x, y, new Vector2f());
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
            return this;
        }

        @Override public VertexConsumer setColor(int argb) { this.argb = argb; return this; }

        @Override
        public VertexConsumer setUv(float u, float v) {
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) { halfW = u; halfH = v; return this; }
        @Override public VertexConsumer setUv2(int u, int v) { radius = u; edge = v; return this; }
    }
}
