/*
 * Base of every panel widget: a rectangle in screen coordinates plus focus and disabled flags.
 * Owners place a node with bounds each frame, draw it with render and forward input to it; every
 * input method reports the event unhandled unless a subclass overrides it.
 */
package fr.syvara.panel.ui.kit;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A positioned, focusable UI node drawn with the SDF primitives. */
public abstract class UiNode {

    public float x, y, w, h;
    /** Set by the owning screen; widgets draw a focus ring and take keys while it is on. */
    protected boolean focused;
    protected boolean disabled;

    public void bounds(float x, float y, float w, float h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    /** Half-open bounds, so the right and bottom edges are outside the node. */
    public boolean contains(float mx, float my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** The pointer is over the node; a disabled node still counts, so it keeps consuming clicks. */
    public boolean hovered(float mx, float my) { return contains(mx, my); }

    public void setFocused(boolean focused) { this.focused = focused; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }

    /** Whether click and Tab focus may land here; a disabled node is skipped. */
    public boolean isFocusable() { return !disabled; }

    public abstract void render(GuiGraphicsExtractor g, float mx, float my);

    public boolean mouseClicked(float mx, float my, int button) { return false; }
    public boolean mouseDragged(float mx, float my, int button) { return false; }
    public boolean mouseReleased(float mx, float my, int button) { return false; }
    public boolean keyPressed(int key, int scancode, int modifiers) { return false; }
    public boolean charTyped(char chr, int modifiers) { return false; }
}
