/*
 * Clickable button node whose colours come from its variant and hover state, replaced by muted
 * theme colours when disabled. A left click inside the bounds and, while focused, either of two
 * accepted keys both go through activate, which runs the action unless the node is disabled or has
 * none. An optional icon is drawn before the label, the pair centred as one group.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaImages;
import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** SDF button: primary (accent) / secondary (tonal) / ghost / danger. */
public final class UiButton extends UiNode {
    public enum Variant { PRIMARY, SECONDARY, GHOST, DANGER }

    private Variant variant;
    private String label;
    private String icon;
    private Runnable action;

    public UiButton(Variant variant, String label, Runnable action) {
        this.variant = variant;
        this.label = label;
        this.action = action;
    }

    public void setLabel(String label) { this.label = label == null ? "" : label; }
    public void setAction(Runnable action) { this.action = action; }
    public void setVariant(Variant variant) { this.variant = variant; }
    public UiButton icon(String name) { this.icon = name; return this; }

    @Override
    public void render(GuiGraphicsExtractor g, float mx, float my) {
        boolean hover = hovered(mx, my);
        int fill = fill(hover);
        int stroke = stroke();
        int text = text();
        // Disabled overrides every variant's colours including hover, but the focus ring below is
        // still drawn.
        if (disabled) {
            fill = OriaTheme.TILE;
            stroke = OriaTheme.TILE_STROKE;
            text = OriaTheme.TEXT_MUTED;
        }
        OriaDraw.fillRound(g, x, y, w, h, 4.5f, fill);
        OriaDraw.strokeRound(g, x, y, w, h, 4.5f, 1.0f, stroke);
        // The focus ring sits one unit outside the button with a radius one unit larger so it
        // follows the corners.
        if (focused) OriaDraw.strokeRound(g, x - 1f, y - 1f, w + 2f, h + 2f, 5.5f, 1f, OriaTheme.FOCUS);
        if (icon != null) {
            float iw = 9f;
            float tw = OriaText.width(label, 7f, OriaText.OriaFont.SEMIBOLD);
            // Icon, 2-unit gap and label are centred together but start no closer than 4 units to
            // the left edge; e.g. w 60 and label width 30 give total 41 and start x + 9.5.
            float total = iw + 2f + tw;
            float start = x + Math.max(4f, (w - total) * 0.5f);
            OriaImages.draw(g, "panel/icon/" + icon + ".png", start, y + (h - iw) * 0.5f, iw, iw, text);
            OriaText.drawIn(g, label, start + iw + 2f, y, tw, h, 7f, OriaText.OriaFont.SEMIBOLD, text, false);
        } else {
            // Without an icon the label is centred in the button inset by 4 units per side.
            OriaText.drawIn(g, label, x + 4f, y, w - 8f, h, 7f, OriaText.OriaFont.SEMIBOLD, text, true);
        }
    }

    @Override
    public boolean mouseClicked(float mx, float my, int button) {
        // Other buttons and outside clicks return false so the event can go elsewhere; a disabled
        // button still consumes the click.
        if (button != 0 || !hovered(mx, my)) return false;
        activate();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (focused && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE)) {
            activate();
            return true;
        }
        return false;
    }

    public void activate() {
        if (disabled || action == null) return;
        action.run();
    }

    /**
     * PRIMARY ignores hover, and GHOST stays fully transparent until hovered.
     */
    private int fill(boolean hover) {
        return switch (variant) {
            case PRIMARY -> OriaTheme.ACCENT;
            case SECONDARY -> hover ? OriaTheme.BTN_HOVER : OriaTheme.BTN;
            case GHOST -> hover ? OriaTheme.BTN_HOVER : 0x00000000;
            case DANGER -> hover ? 0xFF3A1C22 : OriaTheme.TILE;
        };
    }

    private int stroke() {
        return switch (variant) {
            case PRIMARY -> OriaTheme.ACCENT;
            case SECONDARY, GHOST -> OriaTheme.BTN_STROKE;
            case DANGER -> OriaTheme.ERR_STROKE;
        };
    }

    private int text() {
        return switch (variant) {
            case PRIMARY -> OriaTheme.ACCENT_INK;
            case SECONDARY, GHOST -> OriaTheme.TEXT;
            case DANGER -> OriaTheme.ERR;
        };
    }
}
