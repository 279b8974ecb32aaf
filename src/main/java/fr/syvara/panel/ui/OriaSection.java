/*
 * Draws themed section headings, labels and hints, and lays out reusable switch, slider and button
 * rows. Each row function takes a y position and returns the next free y, so callers stack rows by
 * threading that value through. Each control is looked up in the caller's map by key and created
 * only once; on every call it is refreshed from the arguments, then repositioned and registered
 * with the painter through add.
 */
package fr.syvara.panel.ui;

import fr.syvara.panel.ui.draw.OriaDraw;
import fr.syvara.panel.ui.kit.UiButton;
import fr.syvara.panel.ui.kit.UiSlider;
import fr.syvara.panel.ui.kit.UiSwitch;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Editor-native section primitives: theme-coloured label + live control, with
 * each control kept in a caller-owned map under a key so its state survives
 * rebuilds.
 */
public final class OriaSection {
    private OriaSection() {}

    /** Section heading: bold title over a one-line description. */
    public static void heading(GuiGraphicsExtractor g, String title, String subtitle,
                               float x, float y, float w) {
        OriaText.drawIn(g, title, x, y, w, 13, 11, OriaText.OriaFont.BOLD,
            OriaTheme.TEXT, false);
        OriaText.drawIn(g, subtitle, x, y + 14, w, 10, 6.5f, OriaText.OriaFont.REGULAR,
            OriaTheme.TEXT_HELP, false);
    }

    /** Group sub-label. Returns the next free y. */
    public static float group(GuiGraphicsExtractor g, String label, float x, float y, float w) {
        OriaText.drawIn(g, label, x, y, w, 12, 7.5f, OriaText.OriaFont.SEMIBOLD,
            OriaTheme.GROUP, false);
        // 14 units of advance for a 12-unit line leaves a 2-unit gap before the next row.
        return y + 14;
    }

    /** Muted help line. Returns the next free y. */
    public static float hint(GuiGraphicsExtractor g, String text, float x, float y, float w) {
        OriaText.drawIn(g, text, x, y, w, 12, 6, OriaText.OriaFont.REGULAR,
            OriaTheme.TEXT_MUTED, false);
        return y + 12;
    }

    /** Boolean setting row: label (left) + switch (right). */
    public static float toggle(EnginePaint p, Map<String, UiSwitch> cache, String key,
                               float y, String label, boolean on, Consumer<Boolean> change) {
        // The label is given p.w-28 so it stops 8 units short of the 20-unit switch at the right
        // edge.
        OriaText.drawIn(p.g, label, p.x, y, p.w - 28, 16, 7, OriaText.OriaFont.MEDIUM,
            OriaTheme.TEXT, false);
        UiSwitch sw = cache.computeIfAbsent(key, k -> new UiSwitch(on, change));
        // The passed value and callback override the cached widget every call, so the caller's
        // state stays authoritative across rebuilds.
        sw.setOn(on);
        sw.setOnChange(change);
        sw.bounds(p.x + p.w - 20, y + 2.5f, 20, 11);
        p.add(sw);
        return y + 18;
    }

    /** Discrete-value slider row: label + live value (right) over the slider. */
    public static float slider(EnginePaint p, Map<String, UiSlider> cache, String key,
                               float y, String label, int value, int min, int max,
                               IntConsumer change) {
        String shown = String.valueOf(value);
        // The value column is at least 12 units wide, so a short value such as "5" still reserves
        // a fixed slot.
        float tw = Math.max(12, OriaText.width(shown, 6.5f, OriaText.OriaFont.MONO));
        OriaText.drawIn(p.g, label, p.x, y, Math.max(0, p.w - tw - 8), 10, 6.5f,
            OriaText.OriaFont.REGULAR, OriaTheme.TEXT_HELP, false);
        OriaText.drawIn(p.g, shown, p.x + p.w - tw, y, tw, 10, 6.5f,
            OriaText.OriaFont.MONO, OriaTheme.VALUE, false);
        UiSlider slider = cache.computeIfAbsent(key, k -> new UiSlider(min, max, value, change));
        // The range is updated before the value on every call, so a changed range is already in
        // place when the value is set.
        slider.setRange(min, max);
        slider.setValue(value);
        slider.setOnChange(change);
        // Inset by one unit on each side and kept at least 8 wide, so a very narrow column still
        // gives a usable track.
        slider.bounds(p.x + 1, y + 11, Math.max(8, p.w - 2), 11);
        p.add(slider);
        return y + 28;
    }

    /** Themed button row. Returns the next free y (spacing included). */
    public static float button(EnginePaint p, Map<String, UiButton> cache, String key,
                               float y, float h, UiButton.Variant variant,
                               String label, Runnable action) {
        UiButton btn = cache.computeIfAbsent(key, k -> new UiButton(variant, label, action));
        btn.setVariant(variant);
        btn.setLabel(label);
        btn.setAction(action);
        btn.bounds(p.x, y, p.w, h);
        p.add(btn);
        // The 6-unit gap is included in the returned y, unlike in the other row functions.
        return y + h + 6;
    }

    /** Opaque rounded colour swatch with a card-coloured outline. */
    public static void swatch(GuiGraphicsExtractor g, float x, float y, float s, int rgb) {
        // The top byte of rgb is discarded and replaced with full alpha: 0x7F123456 draws as
        // 0xFF123456.
        int argb = 0xFF000000 | (rgb & 0xFFFFFF);
        OriaDraw.fillRound(g, x, y, s, s, 4, argb);
        OriaDraw.strokeRound(g, x, y, s, s, 4, 1, OriaTheme.CARD_STROKE);
    }
}
