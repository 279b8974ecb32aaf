/*
 * Stand-in for the game's screen rectangle (the game is not served here).
 */
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() { return left + width; }
    public int bottom() { return top + height; }

    /** The whole-unit box around this rectangle once mapped through {@code pose}. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        Vector2f a = pose.transformPosition(left, top, new Vector2f());
        Vector2f b = pose.transformPosition(right(), bottom(), new Vector2f());
        Vector2f c = pose.transformPosition(left, bottom(), new Vector2f());
        Vector2f d = pose.transformPosition(right(), top, new Vector2f());
        int x0 = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        int y0 = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int x1 = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        int y1 = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }
}
