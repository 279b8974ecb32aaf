/*
 * Stand-in for Fabric API's screen events (not served here). AFTER_INIT fires after a screen is
 * initialised; afterExtract is a per-screen event, dropped when the screen is initialised again,
 * that the stand-in game fires after the screen drew a frame.
 */
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {}

    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, w, h) -> {
        for (AfterInit l : listeners) l.afterInit(client, screen, w, h);
    });

    @SuppressWarnings("unchecked")
    public static Event<AfterExtract> afterExtract(Screen screen) {
        return (Event<AfterExtract>) screen.fabricEvents.computeIfAbsent(AfterExtract.class,
                k -> new Event<AfterExtract>(listeners -> (s, g, mx, my, delta) -> {
                    for (AfterExtract l : listeners) l.afterExtract(s, g, mx, my, delta);
                }));
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
