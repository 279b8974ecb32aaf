/*
 * Mutable static colour slots that copy OriaTheme values under other names, plus fixed corner
 * radii and a colour-packing helper. Each slot is filled once when the class initialises and again
 * each time refresh() runs, so a slot only picks up OriaTheme changes after a refresh() call. VERT
 * and ROUGE are literals rather than theme values, and argb builds a packed colour from separate
 * components.
 */
package fr.syvara.panel.client.nvg;

import fr.syvara.panel.ui.OriaTheme;

/**
 * Compat theme holder for the NanoVG panel. The source colors belong to
 * {@link OriaTheme}; this class keeps the historical names and mirrors them
 * again on {@link #refresh()}.
 */
public final class DelAriaTheme {

    /**
     * Only static members, so no instances.
     */
    private DelAriaTheme() {}

    public static int FOND = OriaTheme.PANEL;
    public static int SIDE = OriaTheme.SIDEBAR;
    public static int HEADER = OriaTheme.TOPBAR;
    public static int CARTE = OriaTheme.CARD;
    public static int CARTE_HOVER = OriaTheme.BTN_HOVER;
    public static int BORDURE = OriaTheme.CARD_STROKE;
    public static int CYAN = OriaTheme.ACCENT;
    public static int CYAN_ACTIF = OriaTheme.ACCENT;
    public static int CYAN_FOND = OriaTheme.NAV_ACTIVE;
    public static int CYAN_BORD = OriaTheme.NAV_ACTIVE_STROKE;
    public static int CYAN_SHELL = OriaTheme.PANEL_STROKE;
    public static int OR = OriaTheme.VALUE;
    public static int OR_CLAIR = OriaTheme.VALUE;
    public static int TEXTE = OriaTheme.TEXT;
    public static int TEXTE_ATT = OriaTheme.TEXT_HELP;
    public static int TEXTE_MUTED = OriaTheme.TEXT_MUTED;
    /**
     * Literal colours not taken from OriaTheme; refresh() writes the same literals again, which
     * undoes any reassignment made elsewhere.
     */
    public static int VERT = 0xFF5BD08A;
    public static int ROUGE = 0xFFF28B93;
    public static int CHAMP = OriaTheme.FIELD;
    public static int TRACK = OriaTheme.SWITCH_OFF;
    public static int DIM = OriaTheme.BACKDROP;

    // Corner radii.
    public static final float RADIUS_CARD = 10f;
    public static final float RADIUS_BTN = 6f;
    public static final float RADIUS_CHIP = 5f;
    public static final float RADIUS_PILL = 999f;

    /**
     * Must assign the same fields as the initialisers above; a slot added there but not here would
     * keep its first value after a theme change.
     */
    public static void refresh() {
        FOND = OriaTheme.PANEL;
        SIDE = OriaTheme.SIDEBAR;
        HEADER = OriaTheme.TOPBAR;
        CARTE = OriaTheme.CARD;
        CARTE_HOVER = OriaTheme.BTN_HOVER;
        BORDURE = OriaTheme.CARD_STROKE;
        CYAN = OriaTheme.ACCENT;
        CYAN_ACTIF = OriaTheme.ACCENT;
        CYAN_FOND = OriaTheme.NAV_ACTIVE;
        CYAN_BORD = OriaTheme.NAV_ACTIVE_STROKE;
        CYAN_SHELL = OriaTheme.PANEL_STROKE;
        OR = OriaTheme.VALUE;
        OR_CLAIR = OriaTheme.VALUE;
        TEXTE = OriaTheme.TEXT;
        TEXTE_ATT = OriaTheme.TEXT_HELP;
        TEXTE_MUTED = OriaTheme.TEXT_MUTED;
        VERT = 0xFF5BD08A;
        ROUGE = 0xFFF28B93;
        CHAMP = OriaTheme.FIELD;
        TRACK = OriaTheme.SWITCH_OFF;
        DIM = OriaTheme.BACKDROP;
    }

    public static int argb(float a, int r, int g, int b) {
        // Alpha is a fraction scaled to 0 to 255 and rounded, so 0.5f gives round(127.5) = 128,
        // 0x80; the mask wraps out-of-range values, so 1.2f gives 306 & 0xFF = 50.
        int ai = Math.round(a * 255f) & 0xFF;
        // Each of red, green and blue is cut to its low 8 bits, so 256 becomes 0; argb(1f, 255, 0,
        // 0) gives 0xFFFF0000.
        return (ai << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
}
