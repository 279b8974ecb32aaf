/*
 * Hooks two client screens through Fabric screen events. On each multiplayer server list screen it
 * draws a proxy status button in the top-right corner after each frame's extraction. A left click
 * inside that button is consumed and opens ProxyScreen. On each connect screen it draws a centred
 * line saying whether the connection goes direct, through the proxy, or is blocked. Drawing and
 * hit-testing both rebuild the button box from the current label through box, so the clickable
 * area always matches what is drawn.
 */
package fr.syvara.proxy.ui;

import fr.syvara.lib.OriaLang;
import fr.syvara.panel.compat.McCompat;
import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;
import fr.syvara.proxy.config.ProxyConfig;
import fr.syvara.proxy.net.KillSwitch;
import fr.syvara.proxy.net.ProxyRuntime;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

/**
 * Adds a proxy status button to the multiplayer server list, which opens
 * the proxy screen, and a proxy status line to the connect screen.
 */
public final class ScreenHooks {

    /**
     * Button height, and its inset from the top and right screen edges.
     */
    private static final float BTN_H = 18;
    private static final float MARGIN = 6;

    private ScreenHooks() {}

    public static void register() {
        // AFTER_INIT hands over every screen as it initialises. Per-screen listeners are attached
        // only to the two screen types handled here.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof JoinMultiplayerScreen) {
                ScreenEvents.afterExtract(screen).register((s, g, mx, my, delta) -> drawButton(s, g, mx, my));
                ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
                    // Returning true lets the click through. Only a left click (button 0) inside
                    // the button box is intercepted.
                    if (event.button() != 0
                            || !buttonHovered(s, (float) event.x(), (float) event.y())) {
                        return true;
                    }
                    // Open the proxy screen off the input callback and
                    // consume the click.
                    client.execute(() -> McCompat.setScreen(new ProxyScreen(s)));
                    return false;
                });
            }
            if (screen instanceof ConnectScreen) {
                ScreenEvents.afterExtract(screen).register((s, g, mx, my, delta) -> {
                    // Shows whether this connection goes direct, through the
                    // proxy, or is blocked.
                    Font font = client.font;
                    ProxyRuntime.Snapshot snap = ProxyRuntime.snapshot();
                    String text;
                    int color;
                    // Three cases: proxy disabled means direct, the snapshot reporting proxying
                    // names the profile, and anything else is shown as blocked.
                    if (!snap.enabled()) {
                        text = OriaLang.get("oria.proxy.connect.direct");
                        color = OriaTheme.WARN_TEXT;
                    } else if (snap.proxying()) {
                        text = OriaLang.get("oria.proxy.connect.via", snap.profile().displayName());
                        color = OriaTheme.OK_TEXT;
                    } else {
                        text = OriaLang.get("oria.proxy.connect.blocked");
                        color = OriaTheme.ERR;
                    }
                    // Centred horizontally on the screen width, 12 from the top.
                    g.text(font, text, (s.width - font.width(text)) / 2, 12, color, true);
                });
            }
        });
    }

    // =======================================================================
    // Button
    // =======================================================================

    private static String label() {
        String state = switch (KillSwitch.state()) {
            case OFF -> OriaLang.get("oria.proxy.button.off");
            // READY and ACTIVE share one word. Only the dot colour tells them apart.
            case READY, ACTIVE -> OriaLang.get("oria.proxy.button.on");
            case LOST -> OriaLang.get("oria.proxy.button.lost");
            case BLOCKED -> OriaLang.get("oria.proxy.button.blocked");
        };
        // A null config or no active entry falls back to the label without a name.
        ProxyConfig.Entry active = ProxyRuntime.config() == null ? null : ProxyRuntime.config().active();
        if (active == null) return OriaLang.get("oria.proxy.button", state);
        // The saved name is user-controlled: bound it before drawing.
        String name = OriaText.ellipsize(active.profile.displayName(), 80, 7,
                OriaText.OriaFont.SEMIBOLD);
        return OriaLang.get("oria.proxy.button.named", name, state);
    }

    private static int dot() {
        return switch (KillSwitch.state()) {
            case OFF -> OriaTheme.WARN_TEXT;
            case READY -> OriaTheme.ACCENT;
            case ACTIVE -> OriaTheme.OK;
            case LOST, BLOCKED -> OriaTheme.ERR;
        };
    }

    /** Measured against the font it is drawn in. */
    private static float buttonWidth(String label) {
        // Text starts 16 into the box and its area is width - 20. For example a 60-wide label
        // gives an 82-wide box with a 62 text area, after the 5-wide dot at 7.
        return 22 + OriaText.width(label, 7, OriaText.OriaFont.SEMIBOLD);
    }

    /** {@code [x, y, w, h]} of the button on {@code screen}. */
    private static float[] box(Screen s) {
        float w = buttonWidth(label());
        // Anchored to the right edge: x = width - 6 - w, so a longer label grows the box leftward.
        return new float[] {s.width - MARGIN - w, MARGIN, w, BTN_H};
    }

    private static boolean buttonHovered(Screen s, float mx, float my) {
        float[] b = box(s);
        // Half-open bounds, so the right and bottom edges are outside the box.
        return mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3];
    }

    private static void drawButton(Screen s, GuiGraphicsExtractor g, int mx, int my) {
        String label = label();
        float[] b = box(s);
        // Hover uses the same box as the click test, so the highlight matches what a click would
        // hit.
        boolean hover = buttonHovered(s, mx, my);
        OriaDraw.fillRound(g, b[0], b[1], b[2], b[3], 4.5f,
                hover ? OriaTheme.BTN_HOVER : OriaTheme.BTN);
        OriaDraw.strokeRound(g, b[0], b[1], b[2], b[3], 4.5f, 1,
                OriaTheme.BTN_STROKE);
        OriaDraw.fillRound(g, b[0] + 7, b[1] + (b[3] - 5) * 0.5f, 5, 5, 2.5f, dot());
        OriaText.drawIn(g, label, b[0] + 16, b[1], b[2] - 20, b[3], 7,
                OriaText.OriaFont.SEMIBOLD, OriaTheme.TEXT, false);
    }
}
