/*
 * The paint context a section receives: the graphics, the pointer, the section's rectangle and the
 * screen's node list. add registers a node for input and draws it at once, so the node list keeps
 * paint order. hits collects plain clickable areas that the screen tries after the nodes.
 */
package fr.syvara.panel.ui;

import fr.syvara.panel.ui.kit.UiNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One section paint pass: where to draw, and where the drawn nodes and hit areas go. */
public final class EnginePaint {
    public final GuiGraphicsExtractor g;
    /** Section origin and size; y already includes the scroll offset. */
    public final float x, y, w, h;
    /** Clickable areas, tried in paint order by the screen when no node took the click. */
    public final List<Hit> hits = new ArrayList<>();

    private final float mx, my;
    private final List<UiNode> nodes;

    public EnginePaint(GuiGraphicsExtractor g, float mx, float my,
                       float x, float y, float w, float h, List<UiNode> nodes) {
        this.g = g;
        this.mx = mx;
        this.my = my;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.nodes = nodes;
    }

    /** Registers {@code node} with the screen and draws it with the current pointer. */
    public void add(UiNode node) {
        nodes.add(node);
        node.render(g, mx, my);
    }

    /** A clickable rectangle running {@code action}. */
    public record Hit(float x, float y, float w, float h, Runnable action) {
        public boolean contains(float mx, float my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
