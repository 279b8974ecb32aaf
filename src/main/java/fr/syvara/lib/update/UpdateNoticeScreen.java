/*
 * A screen that lists the pending mod updates reported by ModUpdater and offers buttons whose set
 * depends on the updater's state. rebuildButtons records the updating flag, the restart flag and
 * the status string, and tick polls ModUpdater and rebuilds whenever any of the three differ from
 * that record. extractRenderState reads ModUpdater again on every frame to draw the title, one
 * line per mod, progress, any error and a completion line. The IGNORE button, the Esc key and
 * onClose all go through dismiss, which calls ModUpdater.ignore and then shows the parent screen.
 */
package fr.syvara.lib.update;

import fr.syvara.lib.OriaLang;
import fr.syvara.panel.compat.McCompat;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Update prompt listing the pending mod updates. UPDATE starts the download,
 * RESTART closes the game so the new versions take effect, IGNORE keeps the
 * current versions loaded and returns to the previous screen.
 */
public class UpdateNoticeScreen extends Screen {
    /**
     * Text colours, one for each kind of line drawn in extractRenderState, passed unchanged to
     * g.text through drawCentered.
     */
    private static final int COL_TITLE = 0xFFE8ECF2;
    private static final int COL_SUB = 0xFF7D8695;
    private static final int COL_MOD = 0xFF5FD4EC;
    private static final int COL_OK = 0xFF77C68F;
    private static final int COL_ERR = 0xFFD97B7B;
    private static final int COL_DL = 0xFFE8C468;

    private final Screen parent;
    /**
     * Updater state that the current buttons were built for; tick compares the live state against
     * these three fields.
     */
    private boolean lastUpdating;
    private boolean lastRestart;
    private String lastStatus = "";

    public UpdateNoticeScreen() {
        // Uses whatever screen is showing at construction time as the parent.
        this(McCompat.screen());
    }

    public UpdateNoticeScreen(Screen parent) {
        super(Component.literal(OriaLang.get("oria.updater.title")));
        // A parent that is itself an update prompt is replaced by null, so dismiss passes null to
        // McCompat.setScreen instead of reopening another prompt.
        this.parent = parent instanceof UpdateNoticeScreen ? null : parent;
    }

    @Override
    protected void init() {
        // init runs with the screen's current width and height, so the buttons are laid out again
        // from the current size.
        rebuildButtons();
    }

    @Override
    public void tick() {
        // Swap buttons when the updater changes state.
        boolean updating = ModUpdater.isUpdating();
        boolean restart = ModUpdater.needsRestart();
        String status = ModUpdater.status();
        // A change to the status text alone also triggers a rebuild, not only a change to either
        // flag.
        if (updating != lastUpdating || restart != lastRestart || !status.equals(lastStatus)) {
            rebuildButtons();
        }
    }

    private void rebuildButtons() {
        // Clearing first keeps repeated rebuilds from stacking duplicate buttons.
        clearWidgets();
        // The record is refreshed here, before any early return, so tick sees no difference until
        // the updater moves on again.
        lastUpdating = ModUpdater.isUpdating();
        lastRestart = ModUpdater.needsRestart();
        lastStatus = ModUpdater.status();

        int btnW = 140, btnH = 20;
        // Buttons sit 48 px below the vertical centre; with a height of 240 they are at y = 168.
        int y = this.height / 2 + 48;
        int cx = this.width / 2;

        // Restart takes priority over the updating check, giving a single button centred at cx -
        // 70.
        if (ModUpdater.needsRestart()) {
            this.addRenderableWidget(Button.builder(
                            Component.literal(OriaLang.get("oria.updater.restart")),
                            b -> {
                                if (this.minecraft != null) {
                                    this.minecraft.stop();
                                }
                            })
                    .bounds(cx - btnW / 2, y, btnW, btnH)
                    .build());
            return;
        }

        // While an update runs no widgets are added, so the player cannot start a second update or
        // ignore midway.
        if (ModUpdater.isUpdating()) {
            return; // busy: no buttons while the update runs
        }

        // UPDATE sits left of centre and IGNORE right, with an 8 px gap; with width 320, cx = 160,
        // UPDATE spans x 16 to 156 and IGNORE spans 164 to 304.
        this.addRenderableWidget(Button.builder(
                        Component.literal(OriaLang.get("oria.updater.update")),
                        b -> {
                            ModUpdater.startUpdate();
                            // Rebuilding at once, rather than waiting for tick, makes the buttons
                            // match the state startUpdate leaves behind.
                            rebuildButtons();
                        })
                .bounds(cx - btnW - 4, y, btnW, btnH)
                .build());
        this.addRenderableWidget(Button.builder(
                        Component.literal(OriaLang.get("oria.updater.ignore")),
                        b -> dismiss())
                .bounds(cx + 4, y, btnW, btnH)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The background and widgets are drawn first so the text lines below appear on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick); // vanilla menu background & widgets
        if (this.font == null) {
            return; // screen not initialised yet
        }
        int cx = this.width / 2;
        // The text block starts 70 px above the centre; title and subtitle take 14 and 18 px, and
        // each mod line takes 12 px.
        int y = this.height / 2 - 70;

        drawCentered(g, OriaLang.get("oria.updater.title"), cx, y, COL_TITLE);
        y += 14;
        drawCentered(g, OriaLang.get("oria.updater.subtitle"), cx, y, COL_SUB);
        y += 18;

        for (ModUpdater.PendingMod mod : ModUpdater.pendingMods()) {
            drawCentered(g, mod.name + "  " + mod.currentVersion + " \u2192 " + mod.newVersion, cx, y, COL_MOD);
            y += 12;
        }
        y += 8;

        if (ModUpdater.isUpdating()) {
            String st = ModUpdater.status();
            String line = OriaLang.get("oria.updater.downloading");
            // The status is appended only when it is progress text, not blank and not the "done"
            // or "fail" markers.
            if (!st.isBlank() && !"done".equals(st) && !"fail".equals(st)) {
                line += " " + st;
            }
            drawCentered(g, line, cx, y, COL_DL);
            y += 14;
        }

        // The error line appears only when the status is "fail" and an error message is actually
        // present.
        if ("fail".equals(ModUpdater.status()) && !ModUpdater.lastError().isBlank()) {
            drawCentered(g, OriaLang.get("oria.updater.fail", ModUpdater.lastError()), cx, y, COL_ERR);
            y += 14;
        }

        if (ModUpdater.needsRestart() || "done".equals(ModUpdater.status())) {
            drawCentered(g, OriaLang.get("oria.updater.done"), cx, y, COL_OK);
        }
    }

    private void drawCentered(GuiGraphicsExtractor g, String text, int cx, int y, int color) {
        // Centring example: text 100 px wide at cx = 160 starts at x = 110.
        int w = this.font.width(text);
        g.text(this.font, text, cx - w / 2, y, color, true);
    }

    /** Ignores the pending updates and returns to the parent screen. */
    private void dismiss() {
        // ModUpdater is told to ignore before the screen is switched.
        ModUpdater.ignore();
        McCompat.setScreen(parent);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Esc acts as IGNORE.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            dismiss();
            return true;
        }
        // Any other key gets the default Screen handling.
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Routing every close path to dismiss means closing the screen counts as ignoring the
        // updates.
        dismiss();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this prompt is open.
        return false;
    }
}
