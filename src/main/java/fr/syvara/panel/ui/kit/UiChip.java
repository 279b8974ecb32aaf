/*
 * Pill-shaped clickable node with an optional status dot before its label, coloured by explicit
 * overrides or else by its selected and hover state. A left click inside it and, while focused,
 * the two accepted keys run the action; with no action neither is consumed.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** SDF pill: optional leading status dot + label. Selected chips use the nav-active palette. */
public final class UiChip extends UiNode {
    private String label;
    private boolean selected;
    private int dot = 0;             // 0 = no dot, otherwise an ARGB status dot
    /**
     * Zero means no override, leaving the colour to the selected and hover state.
     */
    private int fillColor;
    private int strokeColor;
    private int textColor;
    private Runnable action;

    public UiChip(String label, boolean selected, Runnable action) {
        this.label = label;
        this.selected = selected;
        this.action = action;
    }

    public UiChip dot(int argb) { this.dot = argb; return this; }

    /**
     * Any argument left at 0 keeps the state-based colour for that part.
     */
    public UiChip colors(int fill, int stroke, int text) {
        this.fillColor = fill;
        this.strokeColor = stroke;
        this.textColor = text;
        return this;
    }

    /**
     * 6 units of padding per side plus 6 for a dot: label width 20 gives 32, or 38 with a dot.
     */
    public float preferredWidth() {
        float tw = OriaText.width(label, 6f, OriaText.OriaFont.MEDIUM);
        return tw + 6f + 6f + (dot != 0 ? 6f : 0f);
    }

    public void setSelected(boolean selected) { this.selected = selected; }
    public void setLabel(String label) { this.label = label == null ? "" : label; }

    @Override
    public void render(GuiGraphicsExtractor g, float mx, float my) {
        boolean hover = hovered(mx, my);
        // Override first, then selected, then hover; hover changes only the fill.
        int fill = fillColor != 0 ? fillColor :
            selected ? OriaTheme.NAV_ACTIVE : hover ? OriaTheme.BTN_HOVER : OriaTheme.FIELD;
        int stroke = strokeColor != 0 ? strokeColor : selected ? OriaTheme.NAV_ACTIVE_STROKE : OriaTheme.FIELD_STROKE;
        int ink = textColor != 0 ? textColor : selected ? 0xFFEAFBFF : OriaTheme.TEXT_SOFT;
        // A radius of half the height turns the rectangle into a pill.
        OriaDraw.fillRound(g, x, y, w, h, h * 0.5f, fill);
        OriaDraw.strokeRound(g, x, y, w, h, h * 0.5f, 1.0f, stroke);
        if (focused) OriaDraw.strokeRound(g, x - 1f, y - 1f, w + 2f, h + 2f, h * 0.5f + 1f, 1f, OriaTheme.FOCUS);
        float tx = x + 6f;
        // The 4-unit dot starts 5 units in, vertically centred, and moves the label start from 6
        // to 12 units.
        if (dot != 0) {
            OriaDraw.fillRound(g, x + 5f, y + (h - 4f) * 0.5f, 4f, 4f, 2f, dot);
            tx = x + 12f;
        }
        // Label width is what remains after the left offset and 6 units of right padding.
        OriaText.drawIn(g, label, tx, y, w - (tx - x) - 6f, h, 6f, OriaText.OriaFont.MEDIUM, ink, false);
    }

    @Override
    public boolean mouseClicked(float mx, float my, int button) {
        if (button != 0 || !hovered(mx, my) || action == null) return false;
        action.run();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (focused && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) && action != null) {
            action.run();
            return true;
        }
        return false;
    }
}
