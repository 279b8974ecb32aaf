/*
 * Static helper that draws a rounded container box with 5-unit corners, filled with the theme tile
 * colour and outlined by a 1-unit tile stroke.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Container tile: uniform fill + stroke, no header. */
public final class UiTile {

    private UiTile() {}

    public static void draw(GuiGraphicsExtractor g, float x, float y, float w, float h) {
        OriaDraw.fillRound(g, x, y, w, h, 5f, OriaTheme.TILE);
        OriaDraw.strokeRound(g, x, y, w, h, 5f, 1f, OriaTheme.TILE_STROKE);
    }
}
