/*
 * On/off toggle whose drawn knob moves linearly toward the logical state over 0.12 s, advanced by
 * the real time elapsed between renders. A left click, or Enter or Space while focused, flips the
 * state and reports it through onChange, unless the switch is disabled. setOn changes the state
 * without calling onChange.
 */
package fr.syvara.panel.ui.kit;

import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** iOS‑style switch: rounded track with a knob that slides between ON/OFF in 0.12 s. */
public final class UiSwitch extends UiNode {

    private boolean on;
    private float knob;                 // 0 = left (off) … 1 = right (on)
    private long lastNs = System.nanoTime();
    private Consumer<Boolean> onChange;

    public UiSwitch(boolean on, Consumer<Boolean> onChange) {
        this.on = on;
        this.knob = on ? 1f : 0f;
        this.onChange = onChange;
        this.w = 20f;
        this.h = 11f;
    }

    public void setOn(boolean on) { this.on = on; }          // state syncs instantly; knob animates
    public void setOnChange(Consumer<Boolean> onChange) { this.onChange = onChange; }
    public boolean isOn() { return on; }

    @Override
    public void render(GuiGraphicsExtractor g, float mx, float my) {
        long now = System.nanoTime();
        // Seconds since the last render, capped at 0.05, so after a long pause the knob moves at
        // most 0.05/0.12 of its travel per frame instead of jumping.
        float dt = Math.min(0.05f, (now - lastNs) / 1_000_000_000f);
        lastNs = now;
        float target = on ? 1f : 0f;
        float step = dt / 0.12f;
        // Snaps when within one step so the knob cannot overshoot the target.
        if (Math.abs(target - knob) <= step) knob = target;
        else knob += Math.signum(target - knob) * step;

        int track = on ? OriaTheme.SWITCH_ON : OriaTheme.SWITCH_OFF;
        OriaDraw.fillRound(g, x, y, w, h, h * 0.5f, track);
        if (focused) OriaDraw.strokeRound(g, x - 1f, y - 1f, w + 2f, h + 2f, h * 0.5f + 1f, 1f, OriaTheme.FOCUS);
        float knobD = h - 2f;
        // A knob of diameter h-2 travels w - knobD - 2; the defaults w=20, h=11 give a 9-unit knob
        // moving from x+1 to x+10.
        float kx = x + 1f + knob * (w - knobD - 2f);
        OriaDraw.fillRound(g, kx, y + 1f, knobD, knobD, knobD * 0.5f, on ? 0xFFFFFFFF : OriaTheme.KNOB_OFF);
    }

    @Override public boolean mouseClicked(float mx, float my, int button) {
        if (button == 0 && hovered(mx, my)) { toggle(); return true; }
        return false;
    }

    // Clavier : ENTRÉE/ESPACE bascule quand focalisé — pour activer sans souris.
    @Override public boolean keyPressed(int key, int scancode, int modifiers) {
        if (focused && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE)) { toggle(); return true; }
        return false;
    }

    private void toggle() {
        // A disabled switch still reports the click or key as consumed but keeps its state.
        if (disabled) return;
        on = !on;
        if (onChange != null) onChange.accept(on);
    }
}
