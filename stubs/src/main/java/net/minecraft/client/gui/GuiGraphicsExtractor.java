/*
 * Stand-in for the game's GUI draw recorder (the game is not served here). Elements the mod queues
 * go to guiRenderState as they come; fills and font text are queued here as flat elements, with
 * the pose and scissor in force, so the stand-in's frame painter can draw the frame.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    public final GuiRenderState guiRenderState = new GuiRenderState();

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new ScreenRectangle(x1, y1, x2 - x1, y2 - y1).transformMaxBounds(pose));
    }

    public void disableScissor() {
        scissors.poll();
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        guiRenderState.addGuiElement(new Flat(new Matrix3x2f(pose), x1, y1, x2 - x1, y2 - y1, argb, null, scissors.peek()));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        guiRenderState.addGuiElement(new Flat(new Matrix3x2f(pose), x, y, font.width(text), font.lineHeight, argb, text, scissors.peek()));
    }

    /** The font texts queued this frame, in draw order. */
    public List<String> texts() {
        return guiRenderState.elements().stream()
                .filter(e -> e instanceof Flat f && f.text() != null).map(e -> ((Flat) e).text()).toList();
    }

    /** A plain rectangle, or the box of one line of font text when {@code text} is set. */
    public record Flat(Matrix3x2f pose, float x, float y, float w, float h, int argb, String text,
                       ScreenRectangle scissorArea) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer consumer) {
            consumer.addVertexWith2DPose(pose, x, y).setColor(argb);
            consumer.addVertexWith2DPose(pose, x, y + h).setColor(argb);
            consumer.addVertexWith2DPose(pose, x + w, y + h).setColor(argb);
            consumer.addVertexWith2DPose(pose, x + w, y).setColor(argb);
        }

        @Override public RenderPipeline pipeline() { return null; }
        @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }

        @Override
        public ScreenRectangle bounds() {
            return new ScreenRectangle((int) x, (int) y, (int) Math.ceil(w), (int) Math.ceil(h)).transformMaxBounds(pose);
        }
    }
}
