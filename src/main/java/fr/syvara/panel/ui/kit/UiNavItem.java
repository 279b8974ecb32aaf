/*
 * Draws one clickable navigation row and runs its action on a left click or, when focused, on Enter
 * or Space. Render layers a background first: a filled and stroked shape when active, otherwise a
 * hover fill. Then come an optional focus ring, an optional 9×9 icon, the shortened label, and at
 * most one right-side marker, where a positive badge takes precedence over the status dot. The
 * owner sets state through setActive, setBadge and setStatus, and render reads it on each frame.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaImages;
import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** Navigation entry: icon + label, filled and stroked when active, pill {@code badge} or colour {@code status} dot on the right. */
public final class UiNavItem extends UiNode {

    private final String id, icon, label;
    private boolean active;
    private int badge;
    /**
     * ARGB colour used directly as the dot fill; any non-zero value draws the dot and widens the
     * right padding.
     */
    private int status;          // 0 = none
    private Runnable action;

    public UiNavItem(String id, String icon, String label, Runnable action) {
        this.id = id; this.icon = icon; this.label = label; this.action = action;
        // Fixed 18-unit row height; position and width are assigned from outside.
        this.h = 18f;
    }

    public String id() { return id; }

    public void setActive(boolean active) { this.active = active; }
    public void setBadge(int badge) { this.badge = badge; }
    public void setStatus(int argb) { this.status = argb; }

    @Override
    public void render(GuiGraphicsExtractor g, float mx, float my) {
        boolean hover = hovered(mx, my);
        if (active) {
            OriaDraw.fillRound(g, x, y, w, h, 4f, OriaTheme.NAV_ACTIVE);
            OriaDraw.strokeRound(g, x, y, w, h, 4f, 1f, OriaTheme.NAV_ACTIVE_STROKE);
        } else if (hover) {
            OriaDraw.fillRound(g, x, y, w, h, 4f, OriaTheme.BTN_HOVER);
        }
        if (focused) OriaDraw.strokeRound(g, x - 1, y - 1, w + 2, h + 2, 5f, 1f, OriaTheme.FOCUS);

        // Label starts 5 units in, or 16 when an icon occupies the left slot (icon at x+4, 9 wide,
        // leaving a 3-unit gap).
        float tx = x + 5f;
        if (icon != null) {
            int icolor = active ? OriaTheme.ACCENT : OriaTheme.TEXT_SOFT;
            OriaImages.draw(g, "panel/icon/" + icon + ".png", x + 4f, y + 4.5f, 9f, 9f, icolor);
            tx = x + 16f;
        }
        int color = active ? 0xFFEAFBFF : OriaTheme.TEXT_SOFT;
        // Reserves right space for the marker: 16 for a badge, 12 for a dot, else 6. Example:
        // w=100 with an icon and a badge leaves 100-16-16=68 units for the label.
        float rightPad = badge > 0 ? 16f : (status != 0 ? 12f : 6f);
        String shown = OriaText.ellipsize(label, w - (tx - x) - rightPad,
            7f, OriaText.OriaFont.MEDIUM);
        OriaText.drawIn(g, shown, tx, y, w - (tx - x) - rightPad, h,
            7f, OriaText.OriaFont.MEDIUM, color, false);

        if (badge > 0) {
            UiBadge.draw(g, String.valueOf(badge), x + w - 14f, y + 4f);
        } else if (status != 0) {
            // 4×4 dot centred vertically: with h=18 its top is at y+7, 5 units in from the right
            // edge.
            OriaDraw.fillRound(g, x + w - 9f, y + (h - 4f) * 0.5f, 4f, 4f, 2f, status);
        }
    }

    @Override public boolean mouseClicked(float mx, float my, int button) {
        // Only button 0 triggers the action; a null action leaves the click unconsumed.
        if (button == 0 && hovered(mx, my) && action != null) { action.run(); return true; }
        return false;
    }

    // ENTRÉE/ESPACE active l'entrée focalisée.
    @Override public boolean keyPressed(int key, int scancode, int modifiers) {
        if (focused && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) && action != null) { action.run(); return true; }
        return false;
    }
}
