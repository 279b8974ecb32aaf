package fr.syvara.proxy;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import fr.syvara.TestHost;
import fr.syvara.proxy.ui.ProxyScreen;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

/** The start: the stand-in game boots the mod through its fabric.mod.json entrypoint. */
class ClientStartTest {
    @Test
    void startRegistersCommandsAndTickHook() throws Exception {
        for (String command : new String[] {"oproxy", "oriaproxy"}) {
            TestHost.MC.gui.setScreen(new TitleScreen());
            TestHost.MC.commands.execute(command, null);
            TestHost.MC.runTasks();
            assertInstanceOf(ProxyScreen.class, TestHost.MC.gui.screen());
        }
        // The first client tick starts the updater's manifest check.
        TestHost.MC.tick();
        TestHost.await(() -> TestHost.REQUESTS.contains("/manifest.json"));
    }
}
