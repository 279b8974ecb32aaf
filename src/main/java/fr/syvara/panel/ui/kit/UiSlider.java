/*
 * Integer slider that maps its value onto a 0..1 fraction to draw the filled track and the knob.
 * On a click or drag it maps the cursor x back to an integer in min..max. It calls onChange only
 * when the rounded value actually changes, and it ignores setValue while dragging so that outside
 * updates do not fight the pointer.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Curseur commun : track, remplissage accent, knob, anneau de focus, clamp des bornes et
 * application immédiate pendant le drag.
 */
public final class UiSlider extends UiNode {

    private int min;
    private int max;
    private int value;
    private IntConsumer onChange;
    private boolean dragging;

    public UiSlider(int min, int max, int value, IntConsumer onChange) {
        this.min = min;
        // Forces max above min so the divisor max - min in render and apply is never zero.
        this.max = Math.max(min + 1, max);
        this.value = value;
        this.onChange = onChange;
        this.h = 11f;
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = Math.max(min + 1, max);
    }

    public void setValue(int value) {
        // No clamping here; render clamps the fraction instead, so out-of-range values draw at an
        // end.
        if (!dragging) this.value = value;
    }

    public void setOnChange(IntConsumer onChange) { this.onChange = onChange; }

    @Override
    public void render(GuiGraphicsExtractor g, float mx, float my) {
        float t = (float) (value - min) / (max - min);
        t = Math.max(0f, Math.min(1f, t));

        float trackH = 4f;
        float trackY = y + (h - trackH) * 0.5f;
        OriaDraw.fillRound(g, x, trackY, w, trackH, 2f, OriaTheme.FIELD);
        // The fill keeps at least 4 units of width so a rounded sliver stays visible at the
        // minimum.
        OriaDraw.fillRound(g, x, trackY, Math.max(4f, w * t), trackH, 2f, OriaTheme.ACCENT);

        float knob = 9f;
        // The knob travels w - 9, so it stays inside the track at both ends.
        float kx = x + t * (w - knob);
        OriaDraw.fillRound(g, kx, y + (h - knob) * 0.5f, knob, knob, knob * 0.5f,
            hovered(mx, my) || dragging ? 0xFFFFFFFF : OriaTheme.ACCENT);
        if (focused) OriaDraw.strokeRound(g, x - 1f, y - 1f, w + 2f, h + 2f, 6f, 1f, OriaTheme.FOCUS);
    }

    @Override public boolean mouseClicked(float mx, float my, int button) {
        if (button != 0 || !hovered(mx, my)) return false;
        dragging = true;
        apply(mx);
        return true;
    }

    @Override public boolean mouseDragged(float mx, float my, int button) {
        if (!dragging) return false;
        apply(mx);
        return true;
    }

    @Override public boolean mouseReleased(float mx, float my, int button) {
        if (!dragging) return false;
        dragging = false;
        return true;
    }

    private void apply(float mx) {
        // Math.max guards the division against a zero or negative width.
        float t = (mx - x) / Math.max(1f, w);
        t = Math.max(0f, Math.min(1f, t));
        // Rounds to the nearest step. Example: min 0, max 10, w 100, cursor at x+34 gives t=0.34
        // and a value of 3.
        int next = min + Math.round(t * (max - min));
        if (next == value) return;
        value = next;
        if (onChange != null) onChange.accept(value);
    }
}
