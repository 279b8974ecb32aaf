/*
 * Button node showing only a centred, theme-tinted icon from the panel icon folder, with hover
 * fill, focus ring and activation by left click or, while focused, two accepted keys.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaImages;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** SDF icon-only button. */
public final class UiIconButton extends UiNode {
    private final String icon;
    private Runnable action;

    public UiIconButton(String icon, Runnable action) {
        this.icon = icon;
        this.action = action;
    }

    @Override
    public void render(GuiGraphicsExtractor g, float mx, float my) {
        boolean hover = hovered(mx, my);
        OriaDraw.fillRound(g, x, y, w, h, 4f, hover ? OriaTheme.BTN_HOVER : OriaTheme.BTN);
        OriaDraw.strokeRound(g, x, y, w, h, 4f, 1f, OriaTheme.BTN_STROKE);
        if (focused) OriaDraw.strokeRound(g, x - 1f, y - 1f, w + 2f, h + 2f, 5f, 1f, OriaTheme.FOCUS);
        // The 9-unit icon is centred whatever the button size and always tinted with the theme
        // text colour, hovered or not.
        float iconSize = 9f;
        OriaImages.draw(g, "panel/icon/" + icon + ".png", x + (w - iconSize) * 0.5f, y + (h - iconSize) * 0.5f,
            iconSize, iconSize, OriaTheme.TEXT);
    }

    @Override
    public boolean mouseClicked(float mx, float my, int button) {
        // Without an action neither clicks nor keys are consumed.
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
