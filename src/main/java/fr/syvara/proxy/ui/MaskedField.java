/*
 * A single-line text input that stores the real text but draws one asterisk per character, with a
 * blinking caret, keyboard editing and clipboard paste. All input goes through insert or the
 * Backspace and Delete branches, and each of them calls changed to pass the whole text to
 * onChange; caret moves and setText do not call it. Typing and keys are ignored unless the
 * inherited focused flag is set by the owner. Ctrl+C and Ctrl+X are reported as handled, and no
 * clipboard write is made.
 */
package fr.syvara.proxy.ui;

import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;
import fr.syvara.panel.ui.kit.UiNode;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * @oria Champ de saisie masqué — style identique aux autres champs, mais
 *       affiche des astérisques : les identifiants tapés ne doivent pas se
 *       lire à l'écran.
 */
public final class MaskedField extends UiNode
{
    private String text = "";
    private String placeholder = "";
    private int maxLength = 255;
    /**
     * Insertion index into text, from 0 to text.length(); setText and clicks put it at the end.
     */
    private int caret;
    private Consumer<String> onChange;

    public MaskedField placeholder(String s) { this.placeholder = s == null ? "" : s; return this; }

    public MaskedField onChange(Consumer<String> c) { this.onChange = c; return this; }

    /**
     * Never below 1. It limits only insert; setText does not truncate.
     */
    public MaskedField maxLength(int n) { this.maxLength = Math.max(1, n); return this; }

    public String text() { return text; }

    /**
     * Replaces the text without calling onChange and moves the caret to the end.
     */
    public void setText(String s)
    {
        this.text = s == null ? "" : s;
        this.caret = text.length();
    }

    @Override
    public void render(GuiGraphicsExtractor g, float mx, float my)
    {
        boolean hover = hovered(mx, my);
        OriaDraw.fillRound(g, x, y, w, h, 4.5f, OriaTheme.FIELD);
        int stroke = focused ? OriaTheme.ACCENT
                : hover ? OriaTheme.BTN_STROKE : OriaTheme.FIELD_STROKE;
        OriaDraw.strokeRound(g, x, y, w, h, 4.5f, 1f, stroke);
        // Extra outer ring drawn one unit outside the normal border while focused.
        if (focused)
            OriaDraw.strokeRound(g, x - 1f, y - 1f, w + 2f, h + 2f, 5.5f, 1f, OriaTheme.FOCUS);

        float tx = x + 5f, maxW = w - 10f;
        // An empty field shows the placeholder only when unfocused; a focused empty field shows
        // just the caret.
        if (text.isEmpty())
        {
            if (!focused)
            {
                String show = OriaText.ellipsize(placeholder, maxW, 6.5f, OriaText.OriaFont.REGULAR);
                OriaText.drawIn(g, show, tx, y, maxW, h, 6.5f, OriaText.OriaFont.REGULAR,
                        OriaTheme.TEXT_MUTED, false);
            }
        }
        else
        {
            // The mono font gives every asterisk the same width, so the caret position can be
            // measured as the width of caret asterisks.
            String masked = "*".repeat(text.length());
            String show = OriaText.ellipsize(masked, maxW, 6.5f, OriaText.OriaFont.MONO);
            OriaText.drawIn(g, show, tx, y + 1f, maxW, h, 6.5f, OriaText.OriaFont.MONO,
                    OriaTheme.TEXT, false);
        }
        // Integer division by 500 makes the caret show for 500 ms and hide for 500 ms, turn by
        // turn.
        if (focused && System.currentTimeMillis() / 500 % 2 == 0)
        {
            float cw = OriaText.width("*".repeat(Math.min(caret, text.length())),
                    6.5f, OriaText.OriaFont.MONO);
            // Clamped to the right edge so the caret stays inside the field when the masked text
            // is ellipsized.
            OriaDraw.fillRound(g, Math.min(tx + cw, x + w - 4f), y + 3f, 1f, h - 6f, 0f, OriaTheme.TEXT);
        }
    }

    @Override
    public boolean mouseClicked(float mx, float my, int button)
    {
        // A left click inside the field only puts the caret at the end; there is no positioning by
        // click.
        if (button == 0 && contains(mx, my))
        {
            caret = text.length();
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char chr, int modifiers)
    {
        // Characters below 32 are control characters and are rejected.
        if (!focused || chr < 32) return false;
        insert(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers)
    {
        if (!focused) return false;
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        switch (key)
        {
            case GLFW.GLFW_KEY_BACKSPACE ->
            {
                // Ctrl+Backspace deletes everything before the caret: "abcd" with the caret at 2
                // becomes "cd", with the caret at 0.
                if (ctrl) { text = text.substring(caret); caret = 0; changed(); }
                else if (caret > 0) { text = text.substring(0, caret - 1) + text.substring(caret); caret--; changed(); }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE ->
            {
                if (caret < text.length()) { text = text.substring(0, caret) + text.substring(caret + 1); changed(); }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> { caret = Math.max(0, caret - 1); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { caret = Math.min(text.length(), caret + 1); return true; }
            case GLFW.GLFW_KEY_HOME -> { caret = 0; return true; }
            case GLFW.GLFW_KEY_END -> { caret = text.length(); return true; }
            case GLFW.GLFW_KEY_V ->
            {
                // Without Ctrl, the arrow case ends with no return and control reaches the final
                // return, which gives false for V.
                if (ctrl)
                {
                    Minecraft mc = Minecraft.getInstance();
                    String clip = mc.getWindow() == null ? null
                            : GLFW.glfwGetClipboardString(mc.getWindow().handle());
                    // CR and LF are stripped so a paste stays on one line; insert then trims it to
                    // the remaining room.
                    if (clip != null) insert(clip.replace("\r", "").replace("\n", ""));
                    return true;
                }
            }
            // Ctrl+A only moves the caret to the end, since the field has no selection.
            case GLFW.GLFW_KEY_A -> { if (ctrl) { caret = text.length(); return true; } }
            default ->
            {
            }
        }
        // Only Ctrl+C and Ctrl+X are consumed here; any other unhandled key returns false.
        return ctrl && (key == GLFW.GLFW_KEY_C || key == GLFW.GLFW_KEY_X); // jamais le clip
    }

    private void insert(String s)
    {
        // For example, with maxLength 255, 250 characters already typed and a 10-character paste,
        // room is 5: only the first 5 are inserted and the caret advances by 5.
        int room = maxLength - text.length();
        if (room <= 0 || s.isEmpty()) return;
        if (s.length() > room) s = s.substring(0, room);
        text = text.substring(0, caret) + s + text.substring(caret);
        caret += s.length();
        changed();
    }

    private void changed()
    {
        if (onChange != null) onChange.accept(text);
    }
}
