/*
 * Paints a card background: a theme-coloured rounded fill with a 1-unit outline, both at radius 6.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The elevated surface: rounded hairline card on the theme CARD layers. */
public final class UiCard {
    private UiCard() {}

    public static void draw(GuiGraphicsExtractor g, float x, float y, float w, float h) {
        OriaDraw.fillRound(g, x, y, w, h, 6f, OriaTheme.CARD);
        OriaDraw.strokeRound(g, x, y, w, h, 6f, 1f, OriaTheme.CARD_STROKE);
    }
}
