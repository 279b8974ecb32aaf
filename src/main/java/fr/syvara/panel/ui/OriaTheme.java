/*
 * Holds the panel's ARGB colour tokens as public static fields read by screens, plus fixed status
 * and focus colours that never change. apply() stores four RGB bases and recomputes each mutable
 * token by fitting its stock value onto a line between stock bases, then replaying that fit on the
 * new bases. derive() keeps the per-channel offset from that line, while tint() drops it unless
 * accent and background are both stock. Presets supply base quadruples to pass to apply(), and
 * apply() finishes by calling DelAriaTheme.refresh() after every token is written.
 */
package fr.syvara.panel.ui;

import fr.syvara.panel.client.nvg.DelAriaTheme;

/**
 * Runtime-mutable ARGB palette. Screens read the fields directly;
 * {@link #apply} re-derives every mutable token from four base colours
 * (bg/accent/text/value). With the stock colours every token reproduces its
 * default value exactly.
 */
public final class OriaTheme {
    /** Derivation reference = the stock preset. */
    public static final int DEFAULT_BG = 0x0F131A;
    /**
     * The defaults are RGB without alpha, the same form apply() reduces its inputs to.
     */
    public static final int DEFAULT_ACCENT = 0x5FD4EC;
    public static final int DEFAULT_TEXT = 0xE8ECF2;
    public static final int DEFAULT_VALUE = 0xF2B84B;

    /** A selectable palette. */
    public record Preset(String id, String label, int bg, int accent, int text, int value) {}

    /**
     * Each preset pairs an id and a display label with the four bases that apply() takes; several
     * reuse DEFAULT_VALUE.
     */
    public static final Preset[] PRESETS = {
        new Preset("oria",     "Oria",
            DEFAULT_BG, DEFAULT_ACCENT, DEFAULT_TEXT, DEFAULT_VALUE),
        new Preset("amethyst", "Améthyste",
            0x130F1A, 0xB48CFF, 0xEDE8F5, DEFAULT_VALUE),
        new Preset("emerald",  "Émeraude",
            0x0C1512, 0x4FD69C, 0xE6F2EC, 0xF2C94B),
        new Preset("ruby",     "Rubis",
            0x170F11, 0xF2697A, 0xF3E8EA, DEFAULT_VALUE),
        new Preset("amber",    "Ambre",
            0x16120C, 0xF2A93B, 0xF3EEE6, 0x7FD3F2),
        new Preset("sakura",   "Sakura",
            0x171016, 0xF28DC2, 0xF4E9F0, 0xF2C94B),
        new Preset("ocean",    "Océan",
            0x0B1220, 0x4F8CF2, 0xE6ECF5, DEFAULT_VALUE),
        new Preset("graphite", "Graphite",
            0x121212, 0xD0D4DA, 0xEDEDED, DEFAULT_VALUE)
    };

    // ---------------- surfaces + foregrounds (re-derived by apply) ----------------
    public static int BACKDROP  = 0x94070A0F;
    public static int PANEL     = 0xFF0F131A;
    public static int PANEL_STROKE = 0xFF2B3647;
    public static int TOPBAR    = 0xFF121821;
    public static int SIDEBAR   = 0xFF0C1016;
    public static int FOOTER    = 0xFF0C1016;
    public static int DIVIDER   = 0xFF212A37;
    public static int CARD      = 0xFF151B24;
    public static int CARD_STROKE  = 0xFF232D3B;
    public static int TILE      = 0xFF11161E;
    public static int TILE_STROKE  = 0xFF222C3A;
    public static int FIELD     = 0xFF0B0F15;
    public static int FIELD_STROKE = 0xFF2A3444;
    public static int BTN       = 0xFF1A2230;
    public static int BTN_STROKE   = 0xFF2E3A4C;
    public static int BTN_HOVER    = 0xFF222C3B;
    public static int TEXT          = 0xFFE8ECF2;
    public static int TEXT_SOFT     = 0xFFB7C0CC;
    public static int TEXT_HELP     = 0xFF98A3B2;
    public static int TEXT_MUTED    = 0xFF8E99A8;
    public static int GROUP         = 0xFF7F8A9A;
    public static int ACCENT        = 0xFF5FD4EC;
    public static int ACCENT_INK    = 0xFF04222A;
    public static int NAV_ACTIVE = 0xFF173039;
    public static int NAV_ACTIVE_STROKE = 0xFF2C5865;
    public static int VALUE         = 0xFFF2B84B;

    // ---------------- status (fixed across themes) ----------------
    public static final int OK       = 0xFF5BD08A;
    public static final int OK_BG    = 0xFF12261C;
    public static final int OK_STROKE = 0xFF24503A;
    public static final int OK_TEXT  = 0xFF9EE3B7;
    public static final int WARN_TEXT   = 0xFFE9C27A;
    public static final int WARN_BG     = 0xFF2A2213;
    public static final int ERR      = 0xFFF28B93;
    public static final int ERR_STROKE = 0xFF5A2A31;

    // ---------------- switch ----------------
    public static int OFF     = 0xFF475264;
    public static int SWITCH_OFF     = 0xFF2A3342;
    public static int SWITCH_ON  = 0xFF26A4BF;
    public static int KNOB_OFF       = 0xFFAEB8C5;
    /**
     * Final like the status colours, so the focus colour is not retinted.
     */
    public static final int FOCUS     = 0xFFFFD25A;

    /** RGB only (no alpha). */
    public static int HUD_BG = 0x101818;

    /**
     * Current bases, kept as masked RGB and read back through the accessors below.
     */
    private static int bg     = DEFAULT_BG;
    private static int accent = DEFAULT_ACCENT;
    private static int text   = DEFAULT_TEXT;
    private static int value  = DEFAULT_VALUE;

    private OriaTheme() {}

    public static int bg() {
        return bg;
    }

    public static int accent() {
        return accent;
    }

    public static int text() {
        return text;
    }

    public static int value() {
        return value;
    }

    /** Retints the whole palette from the four base colours; everything else re-derives. */
    public static void apply(int bgRgb, int accentRgb, int textRgb, int valueRgb) {
        // Masking drops any alpha, so callers may pass ARGB values.
        bg     = bgRgb & 0xFFFFFF;
        accent = accentRgb & 0xFFFFFF;
        text   = textRgb & 0xFFFFFF;
        value  = valueRgb & 0xFFFFFF;

        // surfaces: stock values re-split onto the new bg
        PANEL  = opaque(bg);
        // surface() fits on a line whose two ends are both DEFAULT_BG, so t is 0 and the result is
        // bg plus the stock offset: TOPBAR's (3, 5, 7) over the stock bg lands at 0xFF161421 on
        // the amethyst bg 0x130F1A.
        TOPBAR = surface(0x121821);
        SIDEBAR = surface(0x0C1016);
        FOOTER = surface(0x0C1016);
        CARD   = surface(0x151B24);
        TILE   = surface(0x11161E);
        FIELD  = surface(0x0B0F15);
        BTN    = surface(0x1A2230);
        BTN_HOVER  = surface(0x222C3B);
        DIVIDER      = surface(0x212A37);
        PANEL_STROKE = surface(0x2B3647);
        CARD_STROKE  = surface(0x232D3B);
        TILE_STROKE  = surface(0x222C3A);
        FIELD_STROKE = surface(0x2A3444);
        BTN_STROKE   = surface(0x2E3A4C);
        SWITCH_OFF = surface(0x2A3342);
        OFF        = surface(0x475264);
        // Alpha stripped again so HUD_BG stays RGB-only.
        HUD_BG     = surface(0x101818) & 0xFFFFFF;
        // Fitted on the black→DEFAULT_BG line with black kept as the far end, so the backdrop
        // scales with bg; alpha is then forced to 0x94, as & binds before |.
        BACKDROP = 0x94000000 | derive(0x070A0F, DEFAULT_BG, 0, bg, 0) & 0xFFFFFF;

        // foregrounds: mixes of text over bg
        TEXT          = opaque(text);
        // Fitted on the stock text→bg line: for 0xB7C0CC the projection gives t ≈ 28389 / 140834 ≈
        // 0.20, so the soft text sits about a fifth of the way from text toward bg, plus its
        // residual.
        TEXT_SOFT     = derive(0xB7C0CC, DEFAULT_TEXT, DEFAULT_BG, text, bg);
        TEXT_HELP     = derive(0x98A3B2, DEFAULT_TEXT, DEFAULT_BG, text, bg);
        TEXT_MUTED    = derive(0x8E99A8, DEFAULT_TEXT, DEFAULT_BG, text, bg);
        GROUP         = derive(0x7F8A9A, DEFAULT_TEXT, DEFAULT_BG, text, bg);
        KNOB_OFF      = derive(0xAEB8C5, DEFAULT_TEXT, DEFAULT_BG, text, bg);

        // accent tints: residue kept only for the stock accent on the stock bg
        boolean defaultAccent = accent == DEFAULT_ACCENT && bg == DEFAULT_BG;
        ACCENT = opaque(accent);
        // Fitted between accent and black, so the ink is always a darkened accent.
        ACCENT_INK = tint(0x04222A, DEFAULT_ACCENT, 0, accent, 0, defaultAccent);
        NAV_ACTIVE = tint(0x173039, DEFAULT_ACCENT, DEFAULT_BG, accent, bg, defaultAccent);
        NAV_ACTIVE_STROKE = tint(0x2C5865, DEFAULT_ACCENT, DEFAULT_BG, accent, bg, defaultAccent);
        SWITCH_ON = tint(0x26A4BF, DEFAULT_ACCENT, DEFAULT_BG, accent, bg, defaultAccent);
        VALUE = opaque(value);
        DelAriaTheme.refresh();
    }

    public static void reset() {
        apply(DEFAULT_BG, DEFAULT_ACCENT, DEFAULT_TEXT, DEFAULT_VALUE);
    }

    private static int surface(int defaultRgb) {
        return derive(defaultRgb, DEFAULT_BG, DEFAULT_BG, bg, bg);
    }

    /**
     * Splits {@code target} into a mix of {@code aDefault}→{@code bDefault} plus a
     * per-channel residual, and rebuilds it as the same mix of
     * {@code aNew}→{@code bNew} with that residual. Opaque result.
     */
    private static int derive(int target, int aDefault, int bDefault, int aNew, int bNew) {
        // Worked case: with the new bases equal to the stock ones, each channel becomes mix +
        // (target − mix), which is the target itself.
        float t = fitMix(target, aDefault, bDefault);
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float tc = target >> shift & 0xFF;
            float ad = aDefault >> shift & 0xFF;
            float bd = bDefault >> shift & 0xFF;
            float an = aNew >> shift & 0xFF;
            float bn = bNew >> shift & 0xFF;
            // The channel's offset from the fitted point on the stock line, carried over unchanged
            // to the new line.
            float residual = tc - (ad + (bd - ad) * t);
            int c = Math.round(an + (bn - an) * t + residual);
            // Clamped because a large residual on a bright or dark base can push a channel past
            // 0..255.
            out |= Math.max(0, Math.min(255, c)) << shift;
        }
        return 0xFF000000 | out;
    }

    /** Like {@link #derive}, but drops the residual unless {@code exact}. */
    private static int tint(int target, int aDefault, int bDefault, int aNew, int bNew, boolean exact) {
        // The exact path is plain derive(), which is how stock inputs reproduce stock tokens.
        if (exact) {
            return derive(target, aDefault, bDefault, aNew, bNew);
        }
        float t = fitMix(target, aDefault, bDefault);
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float an = aNew >> shift & 0xFF;
            float bn = bNew >> shift & 0xFF;
            // With no residual, the result lies exactly on the new a→b line at the fitted t.
            out |= Math.max(0, Math.min(255, Math.round(an + (bn - an) * t))) << shift;
        }
        return 0xFF000000 | out;
    }

    /** Least-squares mix factor in [0, 1] placing {@code target} on the a→b line. */
    private static float fitMix(int target, int a, int b) {
        // Projects target − a onto b − a: t = Σ(tc − ac)(bc − ac) / Σ(bc − ac)², summed over the
        // three channels.
        float num = 0f;
        float den = 0f;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float tc = target >> shift & 0xFF;
            float ac = a >> shift & 0xFF;
            float bc = b >> shift & 0xFF;
            num += (tc - ac) * (bc - ac);
            den += (bc - ac) * (bc - ac);
        }
        // Equal end colours give den 0, so t falls back to 0 and the mix is just a.
        return den <= 0f ? 0f : Math.max(0f, Math.min(1f, num / den));
    }

    private static int opaque(int rgb) { return 0xFF000000 | (rgb & 0xFFFFFF); }

    /** Rec. 709 weighted luminance of the (gamma-encoded) RGB channels, in [0, 1]. */
    public static float luminance(int rgb) {
        float r = (rgb >> 16 & 0xFF) / 255f;
        float g = (rgb >> 8 & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        // The weights sum to 1, so white gives 1 and black gives 0.
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }
}
