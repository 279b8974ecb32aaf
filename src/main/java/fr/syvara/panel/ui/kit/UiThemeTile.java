/*
 * Clickable theme preview drawn from an OriaTheme.Preset: the preset's background, a vertical
 * accent swatch on the left, a value-colour dot on the right and the label between them. A frame
 * on top shows selection and hover through its colour and width. A left click, or Enter or Space
 * while focused, runs the supplied action.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * Une tuile de preset de thème : fond du preset, sa couleur d'accent à gauche, un point de la
 * couleur de valeur à droite et le nom entre les deux. Le cliquer lance l'action fournie.
 */
public final class UiThemeTile extends UiNode {

    private final OriaTheme.Preset preset;
    private final Runnable action;
    /**
     * Affects only the frame colour and width; the owner keeps it in sync with the active preset.
     */
    private boolean selected;

    public UiThemeTile(OriaTheme.Preset preset, Runnable action) {
        this.preset = preset;
        this.action = action;
    }

    public void setSelected(boolean selected) { this.selected = selected; }

    @Override
    public void render(GuiGraphicsExtractor g, float mx, float my) {
        boolean hover = hovered(mx, my);
        // Preset colours are OR'd with 0xFF000000 to force full alpha, so RGB-only values still
        // draw opaque.
        OriaDraw.fillRound(g, x, y, w, h, 5f, 0xFF000000 | preset.bg());
        float pad = 5f;
        // swatch d'accent à gauche + pastille de couleur de valeur à droite
        OriaDraw.fillRound(g, x + pad, y + pad, 3f, h - 2 * pad, 1.5f, 0xFF000000 | preset.accent());
        // 5-unit dot placed 5 units from the right edge and centred vertically, mirroring the
        // swatch's left padding.
        OriaDraw.fillRound(g, x + w - pad - 5f, y + (h - 5f) * 0.5f, 5f, 5f, 2.5f, 0xFF000000 | preset.value());
        // nom du preset, entre le swatch et la pastille
        OriaText.drawIn(g, preset.label(), x + 12f, y, w - 26f, h,
            6.5f, OriaText.OriaFont.SEMIBOLD, 0xFF000000 | preset.text(), false);
        // cadre : accent si sélectionné, plus marqué au survol, subtil sinon
        int stroke = selected ? OriaTheme.ACCENT : (hover ? OriaTheme.BTN_STROKE : OriaTheme.CARD_STROKE);
        // The selected frame is 1.5 units wide, otherwise 1, drawn over the content so it stays
        // visible.
        OriaDraw.strokeRound(g, x, y, w, h, 5f, selected ? 1.5f : 1f, stroke);
        if (focused) OriaDraw.strokeRound(g, x - 1f, y - 1f, w + 2f, h + 2f, 6f, 1f, OriaTheme.FOCUS);
    }

    @Override public boolean mouseClicked(float mx, float my, int button) {
        if (button == 0 && hovered(mx, my) && action != null) { action.run(); return true; }
        return false;
    }

    // ENTRÉE/ESPACE active la tuile focalisée (clavier).
    @Override public boolean keyPressed(int key, int scancode, int modifiers) {
        if (focused && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) && action != null) { action.run(); return true; }
        return false;
    }
}
