/*
 * Checks that the mod's requests through OriaHttp follow the proxy settings. For each proxy type,
 * a plain request must reach the served page through the test proxy using the profile's
 * credentials, and an HTTPS request must tunnel with them. A broken profile makes requests fail.
 * With web routing or the proxy off, the default ProxySelector answers NO_PROXY.
 */
package fr.syvara.proxy.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.syvara.TestHost;
import fr.syvara.TestProxy;
import fr.syvara.lib.OriaHttp;
import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.config.ProxyType;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The mod's own web requests, routed through the installed selector and authenticator. */
class WebRoutingTest {
    /**
     * The assertions check the proxy was asked for this host on port 80.
     */
    static final String URL = "http://updates.example.test/hello";

    @Test
    void webRequestsGoThroughTheProxyWithItsCredentials() throws Exception {
        TestHost.serve("/hello", "hi".getBytes(StandardCharsets.UTF_8));
        for (ProxyType type : ProxyType.values()) {
            // A fresh proxy per type, so targets holds only that type's request.
            try (TestProxy proxy = new TestProxy("bob", "pw")) {
                TestHost.use(new ProxyProfile("P", type, "127.0.0.1", proxy.port(), "bob", "pw"));
                OriaHttp.Response res = OriaHttp.get(URL, Map.of(), 5000);
                assertEquals("hi", res.text(), type.name());
                assertEquals(List.of("updates.example.test:80"), proxy.targets);
            }
        }
        TestHost.reset();
    }

    @Test
    void httpsTunnelsGetTheProfilesCredentials() throws Exception {
        TestHost.serve("/hello", "hi".getBytes(StandardCharsets.UTF_8));
        String url = "https://updates.example.test/hello";
        // Wrong credentials first: the JDK keeps a tunnel that worked for the next request.
        try (TestProxy proxy = new TestProxy("bob", "pw")) {
            TestHost.use(new ProxyProfile("P", ProxyType.HTTP, "127.0.0.1", proxy.port(), "bob", "wrong"));
            // 407 is HTTP's "proxy authentication required", returned as a status rather than
            // thrown.
            assertEquals(407, OriaHttp.get(url, Map.of(), 5000).status());
        }
        try (TestProxy proxy = new TestProxy("bob", "pw")) {
            TestHost.use(new ProxyProfile("P", ProxyType.HTTP, "127.0.0.1", proxy.port(), "bob", "pw"));
            assertEquals("hi", OriaHttp.get(url, Map.of(), 5000).text());
            // The tunnel was opened to the HTTPS port, 443, of the requested host.
            assertEquals(List.of("updates.example.test:443"), proxy.targets);
        }
        TestHost.reset();
    }

    @Test
    void blockedOrLeftAlone() throws Exception {
        // Enabled without a usable profile: the request fails instead of leaving in the clear.
        TestHost.use(new ProxyProfile("Broken", ProxyType.HTTP, "127.0.0.1", 0, "", ""));
        // With port 0 the profile is unusable, and the request throws instead of going direct.
        assertThrows(IOException.class, () -> OriaHttp.get(URL, Map.of(), 5000));
        // Web routing off, or proxy off: the JVM's own choice.
        ProxyRuntime.config().routeWebTraffic = false;
        ProxyRuntime.publish();
        // Only web routing is off here; the proxy itself stays enabled, yet the selector still
        // answers NO_PROXY.
        assertEquals(List.of(Proxy.NO_PROXY), ProxySelector.getDefault().select(URI.create(URL)));
        TestHost.reset();
        assertEquals(List.of(Proxy.NO_PROXY), ProxySelector.getDefault().select(URI.create(URL)));
    }
}
