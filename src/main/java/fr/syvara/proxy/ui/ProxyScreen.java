/*
 * A screen that draws a scaled, centred panel with a title bar, a close button and a scrolling,
 * clipped body painted by ProxyView. It also routes input to the UI nodes built during the last
 * paint. Each frame, paint clears and rebuilds nodes and hits: the close button first, then the
 * body nodes from bodyFirst on. Clicks, drags, keys and Tab cycling then use these lists in
 * virtual coordinates, which are event coordinates divided by k. Focus is a single node reference
 * kept across frames, and paint pushes it onto every node.
 */
package fr.syvara.proxy.ui;

import fr.syvara.lib.OriaLang;
import fr.syvara.panel.compat.McCompat;
import fr.syvara.panel.ui.EnginePaint;
import fr.syvara.panel.ui.OriaScale;
import fr.syvara.panel.ui.OriaText;
import fr.syvara.panel.ui.OriaTheme;
import fr.syvara.panel.ui.draw.OriaDraw;
import fr.syvara.panel.ui.kit.UiIconButton;
import fr.syvara.panel.ui.kit.UiNode;
import fr.syvara.panel.ui.kit.UiTextField;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * @oria Écran « Oria Proxy » : panel mis à l'échelle via {@link OriaScale},
 *       dont le corps défilant est peint par {@link ProxyView}.
 */
public final class ProxyScreen extends Screen
{
    /**
     * Title bar height and side padding, in virtual units, before scaling.
     */
    private static final float TOP = 30f;
    private static final float PAD = 14f;

    private final Screen parent;
    private final ProxyView view = new ProxyView();
    private final UiIconButton closeBtn = new UiIconButton("close", this::onClose);
    private final List<UiNode> nodes = new ArrayList<>();
    private final List<EnginePaint.Hit> hits = new ArrayList<>();

    /**
     * Index in nodes of the first body node; nodes before it belong to the header and are always
     * clickable.
     */
    private int bodyFirst;
    private UiNode focus;
    /**
     * Scale from the last frame, used to turn mouse event coordinates into virtual ones; it stays
     * 1 until the first render.
     */
    private float k = 1f;
    private float bodyX, bodyY, bodyW, bodyH;
    /**
     * How far the body content is shifted up. Scrolling only keeps it from going negative; paint
     * clamps the upper end.
     */
    private float scroll;
    /**
     * Content height returned by the last paintEngine; it is 0 before the first paint, so the
     * first clamp forces scroll to 0.
     */
    private float contentH;

    public ProxyScreen(Screen parent)
    {
        super(Component.literal(OriaLang.get("oria.proxy.title")));
        this.parent = parent;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
    {
        OriaText.beginFrame();
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int guiW = g.guiWidth(), guiH = g.guiHeight();
        OriaDraw.fillRound(g, 0, 0, guiW, guiH, 0f, OriaTheme.BACKDROP);

        // frame[4] is used as the scale. frame[2] and frame[3] divided by k bound the panel: a width
        // of 700 becomes 620, a width of 400 becomes 520, and the height is at least 300.
        float[] frame = OriaScale.layout(guiW, guiH);
        k = frame[4];
        // The active scale is set only while painting and reset to 1 afterwards, so it does not
        // carry into other drawing.
        OriaScale.setActive(k);
        float pw = Math.min(Math.max(OriaScale.PANEL_W, frame[2] / k), 620f);
        float ph = Math.max(OriaScale.PANEL_H, frame[3] / k);
        // Centring is done in virtual space, where the screen is guiW/k wide.
        float ox = (guiW / k - pw) * 0.5f;
        float oy = (guiH / k - ph) * 0.5f;

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(k, k);
        // Mouse coordinates are divided by k to match the scaled pose.
        paint(g, mouseX / k, mouseY / k, ox, oy, pw, ph);
        pose.popMatrix();
        OriaScale.setActive(1f);
    }

    /**
     * @oria Peint le panel en coordonnées virtuelles (min. 520×300). La mise
     *       à l'échelle par {@link #k} est déjà appliquée par la pose : les
     *       dimensions ne doivent pas être multipliées par {@link #k}.
     */
    private void paint(GuiGraphicsExtractor g, float mx, float my, float ox, float oy, float pw, float ph)
    {
        nodes.clear();
        hits.clear();

        OriaDraw.shadow(g, ox, oy, pw, ph, 8f, 16f);
        OriaDraw.fillRound(g, ox, oy, pw, ph, 8f, OriaTheme.PANEL);
        OriaDraw.strokeRound(g, ox, oy, pw, ph, 8f, 1f, OriaTheme.PANEL_STROKE);
        OriaDraw.fillRound(g, ox + 1f, oy + 1f, pw - 2f, TOP - 1f, 7f, OriaTheme.TOPBAR);
        OriaDraw.fillRound(g, ox, oy + TOP, pw, 1f, 0f, OriaTheme.DIVIDER);
        OriaText.drawIn(g, OriaLang.get("oria.proxy.title"), ox + PAD, oy, 200f, TOP,
                10f, OriaText.OriaFont.BOLD, OriaTheme.TEXT, false);
        float tw = OriaText.width(OriaLang.get("oria.proxy.title"), 10f, OriaText.OriaFont.BOLD);
        OriaText.drawIn(g, OriaLang.get("oria.proxy.subtitle"), ox + PAD + tw + 8f, oy + 1f,
                pw - tw - 80f, TOP, 6.5f, OriaText.OriaFont.REGULAR, OriaTheme.TEXT_MUTED, false);

        closeBtn.bounds(ox + pw - PAD - 16f, oy + 7f, 16f, 16f);
        closeBtn.setFocused(focus == closeBtn);
        closeBtn.render(g, mx, my);
        nodes.add(closeBtn);

        bodyX = ox + PAD;
        bodyY = oy + TOP + 10f;
        bodyW = pw - PAD * 2f;
        bodyH = ph - TOP - 18f;
        // This uses the previous frame's contentH, because the current content is measured only
        // after it is painted. For example, contentH 500 and bodyH 252 give a maximum scroll of
        // 248.
        float maxScroll = Math.max(0f, contentH - bodyH);
        scroll = Math.max(0f, Math.min(scroll, maxScroll));

        bodyFirst = nodes.size();
        // The clip keeps a 2-unit margin around the body; visible uses the same margin.
        OriaDraw.applyScissor(g, bodyX - 2, bodyY - 2, bodyW + 4, bodyH + 4);
        boolean inBody = mx >= bodyX && mx < bodyX + bodyW && my >= bodyY && my < bodyY + bodyH;
        // A pointer outside the body is passed as y −10000 so clipped-away body nodes show no
        // hover; the origin bodyY − scroll moves the content up.
        EnginePaint env = new EnginePaint(g, mx, inBody ? my : -10_000f,
                bodyX, bodyY - scroll, bodyW, bodyH, nodes);
        contentH = view.paintEngine(env);
        hits.addAll(env.hits);
        OriaDraw.clearScissor(g);

        // Body nodes get their focus flag after they are drawn, so it applies to input handling
        // and to the next frame.
        for (UiNode n : nodes) n.setFocused(n == focus);

        if (contentH > bodyH)
        {
            // The thumb height is proportional, with a minimum of 14. For example, bodyH 252 and
            // contentH 504 give barH 126; at scroll 126 of 252, barY is bodyY + 63.
            float barH = Math.max(14f, bodyH * bodyH / contentH);
            float barY = bodyY + (bodyH - barH)
                    * (scroll / Math.max(1f, contentH - bodyH));
            OriaDraw.fillRound(g, ox + pw - 6f, barY, 3f, barH, 1.5f, OriaTheme.BTN_STROKE);
        }
    }

    /**
     * Body nodes react only while the pointer is over the body area, so nodes scrolled out of view
     * cannot be clicked.
     */
    private boolean visible(int index, float mx, float my)
    {
        if (index < bodyFirst) return true;
        return mx >= bodyX - 2f && mx < bodyX + bodyW + 2f
                && my >= bodyY - 2f && my < bodyY + bodyH + 2f;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled)
    {
        float mx = (float) (event.x() / k), my = (float) (event.y() / k);
        // Walks in reverse paint order so the node drawn last, on top, is tried first.
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            UiNode n = nodes.get(i);
            if (!n.contains(mx, my) || !visible(i, mx, my)) continue;
            // Focus is tentative: if the node does not handle the click, the loop goes on, and
            // focus ends up null unless some node returns true.
            focus = n.isFocusable() ? n : null;
            if (n.mouseClicked(mx, my, event.button())) return true;
        }
        focus = null;
        // Hit areas are tried in paint order; the first one that matches runs its action.
        for (EnginePaint.Hit h : hits)
            if (h.contains(mx, my)) { h.action().run(); return true; }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy)
    {
        // Drags and releases go only to the focused node.
        if (focus != null && focus.mouseDragged((float) (event.x() / k),
                (float) (event.y() / k), event.button())) return true;
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event)
    {
        if (focus != null && focus.mouseReleased((float) (event.x() / k),
                (float) (event.y() / k), event.button())) return true;
        return super.mouseReleased(event);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
    {
        // One wheel notch moves by 16 units. For example, scrollY −1 adds 16. Only 0 is enforced
        // here; the next paint applies the upper limit.
        scroll = Math.max(0f, scroll - (float) scrollY * 16f);
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event)
    {
        // Modifiers are passed as 0, so nodes never see modifiers when a character is typed.
        if (focus != null && focus.charTyped((char) event.codepoint(), 0)) return true;
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event)
    {
        // The focused node sees keys first; only keys it does not consume reach Tab cycling and
        // Escape.
        if (focus != null && focus.keyPressed(event.key(), event.scancode(), event.modifiers()))
            return true;
        if (event.isCycleFocus())
        {
            cycleFocus(event.hasShiftDown() ? -1 : 1);
            return true;
        }
        if (event.isEscape())
        {
            // In a text field, Escape only removes focus; a second Escape closes the screen.
            if (focus instanceof UiTextField || focus instanceof MaskedField)
                focus = null;
            else onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    private void cycleFocus(int dir)
    {
        // Cycling follows paint order, header first, then the body nodes of the last frame.
        List<UiNode> focusable = nodes.stream().filter(UiNode::isFocusable).toList();
        if (focusable.isEmpty()) return;
        int idx = focusable.indexOf(focus);
        // With no focus, forward picks the first node and backward the last; otherwise floorMod
        // wraps, so with 3 nodes, index 0 going back gives 2.
        int next = idx < 0 ? (dir > 0 ? 0 : focusable.size() - 1)
                : Math.floorMod(idx + dir, focusable.size());
        focus = focusable.get(next);
    }

    /**
     * Returns to the screen that opened this one.
     */
    public void onClose() { McCompat.setScreen(parent); }

    public boolean isPauseScreen() { return false; }
}
