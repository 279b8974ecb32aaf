/*
 * Stand-in for the game's screen (the game is not served here). init records the size and font,
 * drops the per-screen Fabric events and widgets, then calls init(). By default it draws a dimmed
 * background and its buttons, gives clicks to its buttons, and Escape closes it.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** Per-screen Fabric API events, kept by the Fabric API stand-in. */
    public final Map<Class<?>, Event<?>> fabricEvents = new HashMap<>();

    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    protected Minecraft minecraft;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        fabricEvents.clear();
        clearWidgets();
        init();
    }

    protected void init() {}

    public void tick() {}

    protected void clearWidgets() {
        widgets.clear();
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF1B1B22);
        for (Button b : List.copyOf(widgets)) b.extractRenderState(g, font, mouseX, mouseY);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        for (Button b : List.copyOf(widgets)) if (b.mouseClicked(event)) return true;
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    public boolean charTyped(CharacterEvent event) { return false; }

    public boolean keyPressed(KeyEvent event) {
        if (!event.isEscape()) return false;
        onClose();
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }
}
