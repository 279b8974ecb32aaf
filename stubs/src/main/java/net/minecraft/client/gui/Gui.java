/*
 * Stand-in for the game's screen and HUD holder (the game is not served here). setScreen
 * initialises the new screen at the window's GUI size and fires Fabric's AFTER_INIT; with no world,
 * closing to nothing shows the title screen.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public final class Gui {
    public final Hud hud = new Hud();

    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return null;
    }

    public void setScreen(Screen next) {
        if (next == null && minecraft.level == null) next = new TitleScreen();
        screen = next;
        if (next == null) return;
        Window window = minecraft.getWindow();
        next.init(minecraft, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, next.width, next.height);
    }

    public static final class Hud {
        private final PlayerTabOverlay tabList = new PlayerTabOverlay();

        public boolean isHidden() {
            return false;
        }

        public PlayerTabOverlay getTabList() {
            return tabList;
        }
    }
}
