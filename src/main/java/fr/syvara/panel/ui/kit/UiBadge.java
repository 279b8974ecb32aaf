/*
 * Draws a fixed-height rounded badge sized to its bold text and returns the width so callers can
 * place what follows.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Badge: a rounded VALUE-colored pill with bold ink. */
public final class UiBadge {
    private UiBadge() {}

    /** Draws the badge at (x,y) and returns its width, or 0 for a null or empty text. */
    public static float draw(GuiGraphicsExtractor g, String text, float x, float y) {
        if (text == null || text.isEmpty()) return 0f;
        // Width is the text width plus 3 units of padding per side, never under 10: text width 2
        // gives 10, text width 20 gives 26.
        float tw = OriaText.width(text, 5.5f, OriaText.OriaFont.BOLD);
        float w = Math.max(10f, tw + 6f); // at least square, otherwise pill
        float h = 10f;
        OriaDraw.fillRound(g, x, y, w, h, 3.5f, OriaTheme.VALUE);
        OriaText.drawIn(g, text, x, y, w, h, 5.5f, OriaText.OriaFont.BOLD, 0xFF2A1C00, true);
        return w;
    }
}
