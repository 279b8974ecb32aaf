/*
 * Stand-in for the game's GUI frame state (the game is not served here): the elements queued in
 * one frame, in draw order, for the stand-in's frame painter.
 */
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public final class GuiRenderState {
    private final List<GuiElementRenderState> elements = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) {
        elements.add(element);
    }

    public List<GuiElementRenderState> elements() {
        return elements;
    }
}
