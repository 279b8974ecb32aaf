/*
 * Sets the logical panel size and turns a GUI size plus a size preset into a centred frame and a
 * uniform logical-to-GUI factor. layout combines margin and sizeFraction; setActive records the
 * factor the current frame uses so other code can read it through active().
 */
package fr.syvara.panel.ui;

import java.util.function.IntSupplier;

/**
 * Adaptive scale contract of the panel. The editor is laid out in a LOGICAL
 * space of {@link #PANEL_W} x {@link #PANEL_H} units, and that logical space
 * is uniformly scaled by the size of the GUI it is shown in.
 */
public final class OriaScale {
    public static final float PANEL_W = 520.0f;
    public static final float PANEL_H = 300.0f;

    private static float active = 1.0f;
    /** Host-bound live size preset, in percent (defaults to 75). */
    private static volatile IntSupplier sizePercent = () -> 75;

    private OriaScale() {}

    /** Records the factor the current frame renders with (logical -> GUI units). */
    public static void setActive(float k) {
        // Values at or below 0.05, including zero and negatives, fall back to 1.
        active = k > 0.05f ? k : 1.0f;
    }

    public static float active() {
        return active;
    }

    /** Binds the live size preset, in percent of the viewport; null restores the default. */
    public static void bindSize(IntSupplier percent) {
        sizePercent = percent == null ? () -> 75 : percent;
    }

    /** Viewport margin (GUI units): breathing room that clamps on tiny screens. */
    public static float margin(int guiW, int guiH) {
        // 3.5% of the shorter side, clamped to 6..28: a 427x240 GUI gives 8.4.
        return Math.max(6f, Math.min(28f, Math.min(guiW, guiH) * 0.035f));
    }

    /** Fraction of the inset viewport the panel occupies, from the size preset. */
    public static float sizeFraction() {
        int p = sizePercent.getAsInt();
        // Any preset maps to one of three buckets; 60 or 99, for example, both give the medium
        // size.
        if (p <= 50) return 0.50f;  // small
        if (p >= 100) return 1.00f; // large
        return 0.75f;               // medium
    }

    /**
     * Computes the panel frame for a GUI size: {@code [x, y, w, h, k]}.
     * The frame is the margined viewport at the size preset's fraction,
     * centred, and {@code k} is the uniform logical-to-GUI factor that fits
     * the logical panel inside it (clamped to [0.2, 1]).
     */
    public static float[] layout(int guiW, int guiH) {
        float m = margin(guiW, guiH);
        float f = sizeFraction();
        // For 427x240 at 75%: avW=(427-16.8)*0.75≈307.65 and avH≈167.4.
        float avW = Math.max(1f, (guiW - 2f * m) * f);
        float avH = Math.max(1f, (guiH - 2f * m) * f);
        // The tighter axis wins: min(307.65/520, 167.4/300)≈min(0.592, 0.558)=0.558. The returned
        // width and height are the available box, not the scaled panel size.
        float k = Math.min(avW / PANEL_W, avH / PANEL_H);
        k = Math.max(0.200f, Math.min(1.0f, k));
        return new float[] { (guiW - avW) * 0.5f, (guiH - avH) * 0.5f, avW, avH, k };
    }
}
