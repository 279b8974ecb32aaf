/*
 * Stand-in for the game's "connecting" screen (the game is not served here); it connects nothing.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;

    public ConnectScreen(Screen parent) {
        // This title is a fixed English literal, where the game's screen uses translated text.
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.text(font, title.getString(), (width - font.width(title.getString())) / 2, 8, 0xFFFFFFFF, true);
    }
}
