/*
 * Single-line text input holding the text, a caret index and an optional selection anchor, edited
 * by typed characters and key presses while focused. Every insertion passes through replaceSel,
 * which filters it with sanitize (letters and digits only, upper-cased, when alnumUpper is on) and
 * trims it with fit, so an insertion never makes the text longer than maxLength. Each edit that
 * changes the text calls onChange. Rendering draws the box, an optional icon and suffix, the text
 * or placeholder, and a blinking caret placed by measuring the text before it.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaImages;
import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * Champ de saisie maison : icône optionnelle, placeholder, curseur clignotant, suffixe
 * (ex. « blocs »), validation Entrée via {@code onEnter}.
 */
public final class UiTextField extends UiNode {

    private String text = "", placeholder = "", icon, suffix;
    private int maxLength = 256;
    private boolean alnumUpper;  // saisie seule: lettres + chiffres, en majuscules
    private int caret;        // index where the next char is inserted
    /**
     * Together with caret it marks a selection, which counts only when it is non-negative and
     * differs from caret.
     */
    private int sel = -1;     // selection anchor (-1 = none)
    private Runnable onEnter;
    private Consumer<String> onChange;

    public UiTextField icon(String icon) { this.icon = icon; return this; }
    public UiTextField placeholder(String placeholder) { this.placeholder = placeholder == null ? "" : placeholder; return this; }
    public UiTextField suffix(String suffix) { this.suffix = suffix; return this; }
    public UiTextField onEnter(Runnable onEnter) { this.onEnter = onEnter; return this; }
    public UiTextField onChange(Consumer<String> onChange) { this.onChange = onChange; return this; }
    /**
     * Floored at 1; setText does not apply this cap.
     */
    public UiTextField maxLength(int maxLength) { this.maxLength = Math.max(1, maxLength); return this; }
    public UiTextField alnumUpper() { this.alnumUpper = true; return this; }
    public String text() { return text; }
    /**
     * Moves the caret to the end and drops any selection; the text is stored without sanitizing or
     * length capping.
     */
    public void setText(String text) { this.text = text == null ? "" : text; caret = this.text.length(); sel = -1; }

    @Override
    public void render(GuiGraphicsExtractor g, float mx, float my) {
        boolean hover = hovered(mx, my);
        OriaDraw.fillRound(g, x, y, w, h, 4.5f, OriaTheme.FIELD);
        OriaDraw.strokeRound(g, x, y, w, h, 4.5f, 1f,
            focused ? OriaTheme.ACCENT : (hover ? OriaTheme.BTN_STROKE : OriaTheme.FIELD_STROKE));
        if (focused) OriaDraw.strokeRound(g, x - 1f, y - 1f, w + 2f, h + 2f, 5.5f, 1f, OriaTheme.FOCUS);

        float tx = x + 5f;
        if (icon != null) {
            OriaImages.draw(g, "panel/icon/" + icon + ".png", x + 4f, y + (h - 9f) * 0.5f,
                9f, 9f, OriaTheme.TEXT_MUTED);
            tx = x + 16f;
        }
        // Right edge of the text area, pulled left by the suffix width plus 4 when a suffix is
        // shown.
        float right = x + w - 5f;
        if (suffix != null && !suffix.isEmpty()) {
            float sw = OriaText.width(suffix, 5.5f, OriaText.OriaFont.MEDIUM);
            OriaText.drawIn(g, suffix, right - sw, y, sw, h, 5.5f, OriaText.OriaFont.MEDIUM, OriaTheme.TEXT_MUTED, false);
            right -= sw + 4f;
        }
        // The placeholder appears only when the field is empty and unfocused; a focused empty
        // field shows just the caret.
        String shown = (text.isEmpty() && !focused) ? placeholder : text;
        int color = (text.isEmpty() && !focused) ? OriaTheme.TEXT_MUTED : OriaTheme.TEXT;
        // Text wider than the space between tx and right is shortened by ellipsize.
        String clipped = OriaText.ellipsize(shown, right - tx, 6.5f, OriaText.OriaFont.REGULAR);
        OriaText.drawIn(g, clipped, tx, y, right - tx, h, 6.5f, OriaText.OriaFont.REGULAR, color, false);

        // Blinks on the wall clock: visible during even half-second intervals, giving 500 ms on
        // and 500 ms off.
        if (focused && (System.currentTimeMillis() / 500) % 2 == 0) {
            float cw = OriaText.width(text.substring(0, Math.min(caret, text.length())),
                6.5f, OriaText.OriaFont.REGULAR);
            OriaDraw.fillRound(g, tx + cw, y + 3f, 1f, h - 6f, 0f, OriaTheme.TEXT);
        }
    }

    @Override public boolean mouseClicked(float mx, float my, int button) {
        // A click puts the caret at the end and clears the selection; the click x does not
        // position it.
        if (button == 0 && contains(mx, my)) { caret = text.length(); sel = -1; return true; }
        return false;
    }

    // Édition native : insère les caractères tapés au CARET.
    @Override public boolean charTyped(char chr, int modifiers) {
        // Control characters below 32 are left for keyPressed to handle.
        if (!focused || chr < 32) return false;
        // Other characters are consumed so no other handler receives them; upper-casing happens
        // later in sanitize.
        if (alnumUpper && !Character.isLetterOrDigit(chr)) return true; // ignoré mais consommé
        replaceSel(String.valueOf(chr));
        return true;
    }

    // Édition native : ← → navigue le caret, ⌫/⌦ efface, Ctrl+A/C/X/V sélectionne/copie/coupe/colle
    // (presse‑papier de la fenêtre via GLFW), ENTRÉE valide via onEnter.
    @Override public boolean keyPressed(int key, int scancode, int modifiers) {
        if (!focused) return false;
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (hasSel()) replaceSel("");
            else if (caret > 0) { text = text.substring(0, caret - 1) + text.substring(caret); caret--; notifyChange(); }
            return true;
        }
        if (key == GLFW.GLFW_KEY_DELETE) {
            if (hasSel()) replaceSel("");
            else if (caret < text.length()) { text = text.substring(0, caret) + text.substring(caret + 1); notifyChange(); }
            return true;
        }
        // Arrow moves collapse the selection; there is no shift-extend.
        if (key == GLFW.GLFW_KEY_LEFT) { caret = Math.max(0, caret - 1); sel = -1; return true; }
        if (key == GLFW.GLFW_KEY_RIGHT) { caret = Math.min(text.length(), caret + 1); sel = -1; return true; }
        if (key == GLFW.GLFW_KEY_ENTER) { if (onEnter != null) onEnter.run(); return true; }
        // Anchors at 0 and moves the caret to the end to select everything; on empty text sel
        // equals caret, so hasSel stays false.
        if (ctrl && key == GLFW.GLFW_KEY_A) { sel = 0; caret = text.length(); return true; }
        if (ctrl && key == GLFW.GLFW_KEY_C) {
            // Copies the whole text when nothing is selected.
            clipboard(hasSel() ? selText() : text, false);
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_X) {
            boolean had = hasSel();
            clipboard(had ? selText() : text, false);
            replaceSel("");
            if (!had) { this.text = ""; caret = 0; notifyChange(); }
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_V) {
            String clip = clipboard(null, true);
            // Line breaks become spaces so pasted text stays on one line; an empty clipboard
            // leaves the field unchanged.
            if (clip != null && !clip.isEmpty()) replaceSel(clip.replace('\n', ' ').replace('\r', ' '));
            return true;
        }
        return false;
    }

    private boolean hasSel() { return sel >= 0 && sel != caret; }
    /**
     * Works whichever side of the caret the anchor is on.
     */
    private String selText() { int a = Math.min(sel, caret), b = Math.max(sel, caret); return text.substring(a, b); }

    /** Replace the selection (if any) or insert at the caret, honouring the length cap. */
    private void replaceSel(String insert) {
        insert = sanitize(insert);
        if (hasSel()) {
            int a = Math.min(sel, caret), b = Math.max(sel, caret);
            // Room is measured on the text outside the selection, so the selected length is freed
            // for the insert. Example: maxLength 10, text "ABCDEFGH" with "CD" selected, inserting
            // "12345" keeps "1234" because room is 10-2-4=4.
            insert = fit(text.substring(0, a), insert, text.substring(b));
            this.text = text.substring(0, a) + insert + text.substring(b);
            caret = a + insert.length();
            sel = -1;
            notifyChange();
            return;
        }
        // Same cap without a selection. Example: maxLength 5, text "ABCD", caret 2, paste "XYZ"
        // gives room 1, text "ABXCD" and caret 3.
        insert = fit(text.substring(0, caret), insert, text.substring(caret));
        this.text = text.substring(0, caret) + insert + text.substring(caret);
        caret += insert.length();
        sel = -1;
        notifyChange();
    }

    private void notifyChange() {
        if (onChange != null) onChange.accept(text);
    }

    private String sanitize(String insert) {
        if (insert == null) return "";
        if (!alnumUpper) return insert;
        StringBuilder out = new StringBuilder(insert.length());
        for (int i = 0; i < insert.length(); i++) {
            char c = insert.charAt(i);
            // Characters that are not letters or digits are dropped, not replaced.
            if (Character.isLetterOrDigit(c)) out.append(Character.toUpperCase(c));
        }
        return out.toString();
    }

    private String fit(String left, String insert, String right) {
        int room = maxLength - left.length() - right.length();
        // When the text already fills or exceeds the cap, nothing is inserted.
        if (room <= 0) return "";
        return insert.length() <= room ? insert : insert.substring(0, room);
    }

    /** GLFW clipboard on the client window; get==true reads. Returns the read text, or the written one. */
    private static String clipboard(String set, boolean get) {
        Minecraft mc = Minecraft.getInstance();
        // Without a client window both reads and writes return an empty string and the clipboard
        // is not touched.
        if (mc == null || mc.getWindow() == null) return "";
        long handle = mc.getWindow().handle();
        if (get) {
            String value = GLFW.glfwGetClipboardString(handle);
            // A null result from GLFW becomes an empty string, so callers only need the isEmpty
            // check.
            return value == null ? "" : value;
        }
        GLFW.glfwSetClipboardString(handle, set == null ? "" : set);
        return set;
    }
}
