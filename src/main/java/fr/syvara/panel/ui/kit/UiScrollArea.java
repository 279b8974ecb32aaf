/*
 * Keeps a scroll offset for a clipped screen region and draws a thin scrollbar inside a 7-unit
 * right gutter. The caller sets bounds and content height each frame, renders content between
 * begin and end, and forwards wheel, click, drag and release events. Every write to scroll inside
 * this class clamps it to 0..maxScroll(). A click on the thumb keeps the grab offset, while a
 * click on the track first centres the thumb under the cursor. Both then follow the pointer
 * through dragTo until release.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Zone de scroll : molette + gouttère de barre étroite au bord droit (pouce draggable, goulotte
 * cliquable — le pouce saute là où on clique). Coordonnées ÉCRAN, comme le reste du kit.
 *
 * Utilisation :
 *   <pre>
 *   area.bounds(x, y, w, h);            // région visible
 *   area.setContentHeight(hauteurContenu);
 *   area.begin(g);                      // scissor
 *   ... rendu du contenu décalé de area.scroll ...
 *   area.end(g[, mx, my]);              // unscissor + barre
 *   </pre>
 */
public final class UiScrollArea {

    public static final float GUTTER = 7f;

    private static final float BAR_W = 3f;
    private static final float MIN_THUMB = 14f;

    public float x, y, w, h;
    public float contentHeight;
    /**
     * Public offset that the caller subtracts from content positions; writes from this class keep
     * it in 0..maxScroll().
     */
    public float scroll;
    private boolean dragging;
    /**
     * Distance from the thumb's top to the cursor at grab time, so the thumb keeps its position
     * relative to the pointer while dragging.
     */
    private float dragGrab;

    /** Définit la région visible. */
    public void bounds(float x, float y, float w, float h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    /** Largeur utile du contenu (la région moins le gouttère de barre). */
    public float contentW() { return Math.max(0f, w - GUTTER); }

    /**
     * Zero when content fits; e.g. content 300 in a 100-high region gives 200.
     */
    public float maxScroll() { return Math.max(0f, contentHeight - h); }

    public void setContentHeight(float contentHeight) {
        this.contentHeight = Math.max(0f, contentHeight);
        // Re-clamps so that shrinking content pulls an overscrolled offset back into range.
        scroll = Math.max(0f, Math.min(scroll, maxScroll()));
    }

    public boolean contains(float mx, float my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Molette : défile si le curseur est dans la région et que le contenu déborde. */
    public boolean mouseScrolled(float mx, float my, double amount) {
        if (!contains(mx, my) || maxScroll() <= 0f) return false;
        // Each wheel unit moves 14 units, and a positive amount scrolls toward 0. Example: scroll
        // 50 with amount 1 gives 36.
        scroll = Math.max(0f, Math.min(maxScroll(), scroll - (float) amount * 14f));
        return true;
    }

    public boolean isDragging() { return dragging; }

    /** Clic/drag de la barre : clic sur le pouce = empoigne, clic sur la goulotte = saut au curseur. */
    public boolean mouseClicked(float mx, float my, int button) {
        if (button != 0 || maxScroll() <= 0f || !inGutter(mx, my)) return false;
        float ty = thumbY(), th = thumbH();
        // A click inside the thumb only records where it was grabbed, so the offset does not
        // change until the pointer moves.
        if (my >= ty && my < ty + th) dragGrab = my - ty;
        else {
            // Track click: grabbing at the thumb's middle makes dragTo centre the thumb on the
            // cursor straight away.
            dragGrab = th * 0.5f;
            dragTo(my);
        }
        dragging = true;
        return true;
    }

    public boolean mouseDragged(float mx, float my, int button) {
        if (!dragging) return false;
        dragTo(my);
        return true;
    }

    public boolean mouseReleased(float mx, float my, int button) {
        if (!dragging) return false;
        dragging = false;
        return true;
    }

    /** Le curseur survole le gouttère (le pouce est alors mis en évidence). */
    public boolean hoversBar(float mx, float my) { return maxScroll() > 0f && inGutter(mx, my); }

    /** À appeler AVANT le rendu du contenu. */
    public void begin(GuiGraphicsExtractor g) { OriaDraw.applyScissor(g, x, y, w, h); }

    /** À appeler APRÈS le rendu du contenu : unscissor + barre si déborde. */
    public void end(GuiGraphicsExtractor g) { end(g, Float.NaN, Float.NaN); }

    public void end(GuiGraphicsExtractor g, float mx, float my) {
        OriaDraw.clearScissor(g);
        // With no overflow there is no bar, so any drag in progress is dropped here.
        if (maxScroll() <= 0f) { dragging = false; return; }
        // The NaN coordinates passed by the one-argument end() fail every comparison in inGutter,
        // so the thumb is then highlighted only while dragging.
        boolean hot = dragging || hoversBar(mx, my);
        // Dessin de la barre : gris subtil, collé au bord.
        float bx = x + w - BAR_W - 1f;
        OriaDraw.fillRound(g, bx, y, BAR_W, h, BAR_W * 0.5f, OriaTheme.TILE);
        OriaDraw.fillRound(g, bx, thumbY(), BAR_W, thumbH(), BAR_W * 0.5f,
            hot ? OriaTheme.TEXT_MUTED : OriaTheme.DIVIDER);
    }

    /* ---- internes ---- */

    private boolean inGutter(float mx, float my) {
        return mx >= x + w - GUTTER && mx < x + w && my >= y && my < y + h;
    }

    private float thumbH() {
        if (contentHeight <= 0f) return h;
        // Thumb height follows the visible/content ratio, at least 14 and at most h. Example:
        // h=100 with content 400 gives 25; content 2000 gives 5, raised to 14.
        return Math.min(h, Math.max(MIN_THUMB, h * h / contentHeight));
    }

    private float thumbY() {
        float max = maxScroll();
        // The thumb top moves linearly with scroll over the free track h - thumbH().
        return y + (h - thumbH()) * (max <= 0f ? 0f : scroll / max);
    }

    private void dragTo(float my) {
        float track = h - thumbH();
        // When the thumb fills the region there is no track to move along, so scroll stays
        // unchanged.
        if (track <= 0f) return;
        // Maps the thumb-top position onto 0..1 of the track. Example: y=0, h=100, thumb 25, grab
        // 12.5, cursor at 50 gives t=37.5/75=0.5, so scroll becomes half of maxScroll.
        float t = (my - dragGrab - y) / track;
        scroll = Math.max(0f, Math.min(maxScroll(), t * maxScroll()));
    }
}
