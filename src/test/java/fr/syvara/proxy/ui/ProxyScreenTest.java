/*
 * Drives the proxy settings screen through mouse and keyboard events. click scrolls until a node's
 * centre lies inside the screen's visible body, reading layout fields by reflection, then presses
 * and releases at that centre scaled by the screen's factor k. type clicks a text field, empties
 * it and types new text. The single test walks a profile through creation, validation errors,
 * save, both switches, a connection test against a served /ip page and deletion, checking the
 * view's message and the shared config.
 */
package fr.syvara.proxy.ui;

import static fr.syvara.TestHost.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvara.TestHost;
import fr.syvara.TestProxy;
import fr.syvara.lib.OriaLang;
import fr.syvara.panel.ui.kit.UiNode;
import fr.syvara.panel.ui.kit.UiTextField;
import fr.syvara.proxy.config.ProxyConfig;
import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.config.ProxyType;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The settings screen driven as a player does: mouse clicks and typing in the stand-in game. */
class ProxyScreenTest {
    ProxyScreen screen;
    Object view;

    /** Scrolls {@code node} into the body if needed, then clicks its middle. */
    void click(UiNode node) throws Exception {
        // At most 40 scroll steps; if the node is still outside the body, the click happens
        // anyway.
        for (int i = 0; i < 40; i++) {
            MC.extractFrame();
            // Node coordinates are in layout units; bodyY and bodyH bound the visible part of the
            // body.
            float cy = node.y + node.h / 2, bodyY = TestHost.field(screen, "bodyY"), bodyH = TestHost.field(screen, "bodyH");
            if (cy >= bodyY && cy < bodyY + bodyH) break;
            // Scrolls by +1 when the node sits above the body and by -1 otherwise, redrawing
            // before each check.
            MC.mouseScrolled(320, 180, cy < bodyY ? 1 : -1);
        }
        // k turns layout units into mouse coordinates; a node centred at 100 with k = 2 is clicked
        // at 200.
        float k = TestHost.field(screen, "k");
        MC.mousePressed((node.x + node.w / 2) * k, (node.y + node.h / 2) * k, 0);
        MC.mouseReleased((node.x + node.w / 2) * k, (node.y + node.h / 2) * k, 0);
        MC.extractFrame();
    }

    void type(String fieldName, String text) throws Exception {
        UiTextField field = TestHost.field(view, fieldName);
        click(field);
        while (!field.text().isEmpty()) MC.keyPressed(259, 0);
        MC.typed(text);
        // Checking the text also shows the click gave the field focus.
        assertEquals(text, field.text());
    }

    UiNode button(String key) throws Exception {
        return TestHost.<Map<String, UiNode>>field(view, "buttons").get(key);
    }

    String message() throws Exception {
        return TestHost.field(view, "message");
    }

    @Test
    void createEditTestDeleteAndToggle() throws Exception {
        ProxyConfig cfg = TestHost.reset();
        MC.commands.execute("oproxy", null);
        MC.runTasks();
        screen = (ProxyScreen) MC.gui.screen();
        view = TestHost.field(screen, "view");
        MC.extractFrame();

        click(button("new"));
        assertEquals(1, cfg.profiles.size());
        type("hostField", "127.0.0.1");
        // "abc" is not a port number, so saving reports port_invalid.
        type("portField", "abc");
        click(button("save"));
        assertEquals(OriaLang.get("oria.proxy.error.port_invalid"), message());
        type("hostField", "");
        try (TestProxy proxy = new TestProxy(null, null)) {
            type("portField", String.valueOf(proxy.port()));
            click(button("save"));
            assertEquals(OriaLang.get("oria.proxy.error.host_missing"), message());
            type("hostField", "127.0.0.1");
            click(button("save"));
            assertEquals(OriaLang.get("oria.proxy.saved"), message());
            // Reloads from disk to confirm the save, with the default SOCKS5 type and empty
            // credentials.
            ProxyProfile saved = ProxyConfig.load(TestHost.GAME_DIR.resolve("config")).active().profile;
            assertEquals(new ProxyProfile(saved.name(), ProxyType.SOCKS5, "127.0.0.1", proxy.port(), "", ""), saved);

            click(TestHost.<Map<String, UiNode>>field(view, "switches").get("enabled"));
            assertTrue(cfg.enabled);

            // Serves /ip so the connection test has an address to report; the result must contain
            // it.
            TestHost.serve("/ip", "203.0.113.7\n".getBytes(StandardCharsets.UTF_8));
            click(button("test"));
            // The connection test finishes in the background, so the test waits for a result.
            TestHost.await(() -> TestHost.<String>field(view, "testResult") != null);
            String result = TestHost.field(view, "testResult");
            assertTrue(result.contains("203.0.113.7"), result);
        }

        click(TestHost.<Map<String, UiNode>>field(view, "switches").get("web"));
        assertFalse(cfg.routeWebTraffic);

        // The first press does not remove the profile; only the second one empties the list.
        click(button("delete"));
        assertEquals(1, cfg.profiles.size());
        click(button("delete"));
        assertTrue(cfg.profiles.isEmpty());
        TestHost.reset();
    }
}
