/*
 * Draws a keycap-style tile sized to its text and returns the width for inline layout.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Keycap: a small bordered tile showing a key or shortcut string. */
public final class UiKbd {
    private UiKbd() {}

    /** Draws the keycap at (x,y) and returns its width. */
    public static float draw(GuiGraphicsExtractor g, String keys, float x, float y) {
        float tw = OriaText.width(keys, 5.5f, OriaText.OriaFont.MEDIUM);
        // 3 units of padding per side and no minimum width, unlike a badge: text width 10 gives a
        // 16-unit tile.
        float w = tw + 6f;
        float h = 9f;
        OriaDraw.fillRound(g, x, y, w, h, 2.5f, OriaTheme.TILE);
        OriaDraw.strokeRound(g, x, y, w, h, 2.5f, 1f, OriaTheme.TILE_STROKE);
        // The text is left-aligned inside the 3-unit inset rather than centred.
        OriaText.drawIn(g, keys, x + 3f, y, w - 6f, h, 5.5f, OriaText.OriaFont.MEDIUM, OriaTheme.TEXT_SOFT, false);
        return w;
    }
}
