/*
 * Stand-in for Fabric API's per-screen mouse events (not served here). The stand-in game asks
 * allowMouseClick before a click reaches the screen; one listener answering false cancels it.
 */
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    @SuppressWarnings("unchecked")
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return (Event<AllowMouseClick>) screen.fabricEvents.computeIfAbsent(AllowMouseClick.class,
                k -> new Event<AllowMouseClick>(listeners -> (s, event) -> {
                    for (AllowMouseClick l : listeners) if (!l.allowMouseClick(s, event)) return false;
                    return true;
                }));
    }

    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }
}
