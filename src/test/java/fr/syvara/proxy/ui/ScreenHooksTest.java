/*
 * Checks the mod's hooks into game screens: a click on the multiplayer screen opens the proxy
 * screen, and the connecting screen says whether the route is direct, through a named profile, or
 * blocked.
 */
package fr.syvara.proxy.ui;

import static fr.syvara.TestHost.MC;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvara.TestHost;
import fr.syvara.lib.OriaLang;
import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.config.ProxyType;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

import org.junit.jupiter.api.Test;

class ScreenHooksTest {
    @Test
    void multiplayerButtonOpensProxyScreen() {
        TestHost.reset();
        MC.gui.setScreen(new JoinMultiplayerScreen(new TitleScreen()));
        MC.extractFrame();
        MC.mousePressed(632, 15, 0);
        // The screen change is queued as a task, so the queued tasks run before the check.
        MC.runTasks();
        assertInstanceOf(ProxyScreen.class, MC.gui.screen());
    }

    @Test
    void connectScreenTellsTheRoute() {
        TestHost.reset();
        assertTrue(connectTexts().contains(OriaLang.get("oria.proxy.connect.direct")));
        TestHost.use(new ProxyProfile("Home", ProxyType.SOCKS5, "127.0.0.1", 1080, "", ""));
        assertTrue(connectTexts().contains(OriaLang.get("oria.proxy.connect.via", "Home")));
        // A blank profile cannot be used while the proxy is on, so the connect screen shows the
        // blocked notice.
        TestHost.use(ProxyProfile.blank("Empty"));
        assertTrue(connectTexts().contains(OriaLang.get("oria.proxy.connect.blocked")));
        TestHost.reset();
    }

    /**
     * Opens a fresh connect screen and returns the texts drawn in one frame.
     */
    static java.util.List<String> connectTexts() {
        MC.gui.setScreen(new ConnectScreen(new TitleScreen()));
        return MC.extractFrame().texts();
    }
}
