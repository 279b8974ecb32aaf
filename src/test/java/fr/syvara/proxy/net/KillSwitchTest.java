/*
 * Exercises the kill switch and the proxy probe. The heartbeat test connects through a local
 * SOCKS5 proxy and sees the state move from READY to ACTIVE on a good beat. It then closes the
 * proxy and needs two failed beats before the game connection drops with a reason naming the
 * failure. The probe test maps each handshake failure (missing or wrong credentials, a refused
 * port, a peer that closes at once) to a language key. TestHost.reset returns the shared state to
 * OFF.
 */
package fr.syvara.proxy.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvara.TestHost;
import fr.syvara.TestProxy;
import fr.syvara.lib.OriaLang;
import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.config.ProxyType;

import io.netty.channel.ChannelFuture;
import io.netty.handler.proxy.ProxyHandler;

import java.net.ServerSocket;

import net.minecraft.network.Connection;

import org.junit.jupiter.api.Test;

class KillSwitchTest {
    static void beat() throws Exception {
        // Runs one heartbeat on demand through reflection, with no receiver since beat is static.
        TestHost.call(KillSwitch.class, null, "beat");
    }

    @Test
    void heartbeatKeepsALiveProxyAndDropsADeadOne() throws Exception {
        TestHost.reset();
        assertEquals(KillSwitch.State.OFF, KillSwitch.state());
        TestProxy proxy = new TestProxy("alice", "pw");
        ProxyProfile profile = new ProxyProfile("P", ProxyType.SOCKS5, "127.0.0.1", proxy.port(), "alice", "pw");
        TestHost.use(profile);
        // Installing a profile alone makes the switch READY; it turns ACTIVE only after a beat
        // with a live proxied connection.
        assertEquals(KillSwitch.State.READY, KillSwitch.state());

        Connection connection = new Connection();
        ChannelFuture f = RoutingTest.connect(RoutingTest.SERVER, connection);
        assertTrue(f.isSuccess());
        // Wait for the proxy handshake itself: its late success would clear the kill reason.
        f.channel().pipeline().get(ProxyHandler.class).connectFuture().awaitUninterruptibly();
        beat();
        assertEquals(KillSwitch.State.ACTIVE, KillSwitch.state());
        // A successful beat records a measured latency, zero or more milliseconds.
        assertTrue(KillSwitch.lastLatencyMs() >= 0);

        // The proxy goes away: one failed beat is tolerated, the second drops the connection.
        proxy.close();
        beat();
        // One failed beat leaves the game connection up.
        assertTrue(connection.isConnected());
        beat();
        // The drop happens asynchronously, so the test waits for it.
        TestHost.await(() -> !connection.isConnected());
        // The reason wraps the translated failure in the kill message; the failure is "refused"
        // because nothing listens on the proxy port any more.
        assertEquals(OriaLang.get("oria.proxy.kill.disconnect", OriaLang.get("oria.proxy.fail.refused")),
                connection.getDisconnectedReason().getString());
        assertEquals("oria.proxy.fail.refused", KillSwitch.lostKey());
        assertEquals(KillSwitch.State.LOST, KillSwitch.state());
        TestHost.reset();
    }

    @Test
    void handshakeFailuresAreNamed() throws Exception {
        try (TestProxy proxy = new TestProxy("alice", "pw")) {
            ProxyProfile p = new ProxyProfile("P", ProxyType.SOCKS5, "127.0.0.1", proxy.port(), "", "");
            assertEquals("oria.proxy.fail.auth_required", failure(p));
            assertEquals("oria.proxy.fail.auth", failure(p.withUsername("alice").withPassword("wrong")));
            // An HTTP proxy is only reached, never spoken to.
            ProxyProbe.handshake(p.withType(ProxyType.HTTP), 2000);
        }
        // Binding port 0 yields a free port, and closing the socket leaves it with no listener, so
        // a connect there is refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals("oria.proxy.fail.refused",
                failure(new ProxyProfile("P", ProxyType.SOCKS5, "127.0.0.1", closed, "", "")));
        try (ServerSocket http = new ServerSocket(0)) {
            // Something that is not a SOCKS5 proxy: it answers nothing and closes.
            Thread t = new Thread(() -> {
                try {
                    http.accept().close();
                } catch (Exception ignored) {
                    // closed
                }
            });
            t.start();
            assertEquals("oria.proxy.fail.closed",
                    failure(new ProxyProfile("P", ProxyType.SOCKS5, "127.0.0.1", http.getLocalPort(), "", "")));
        }
    }

    /**
     * Returns the failure's language key, or "none" when the handshake succeeds, so assertions
     * compare plain strings.
     */
    static String failure(ProxyProfile p) {
        try {
            ProxyProbe.handshake(p, 2000);
        } catch (ProxyProbe.ProbeException e) {
            return e.key;
        }
        return "none";
    }
}
