/*
 * Tests how the game's connections are routed. connect builds a Netty bootstrap and hands it to
 * the mixin's static connect method, which picks proxy, direct or blocked from the active config.
 * The start test boots the game with a saved config, feeds it commands and checks its output. The
 * other tests install a profile through TestHost.use and inspect the proxy's recorded targets or
 * the KillSwitch state, resetting afterwards because config and switch are shared. localAddresses
 * checks the helper that decides which hosts bypass the proxy.
 */
package fr.syvara.proxy.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvara.TestHost;
import fr.syvara.TestProxy;
import fr.syvara.lib.OriaLang;
import fr.syvara.proxy.config.ProxyConfig;
import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.config.ProxyType;
import fr.syvara.proxy.mixin.ConnectionMixin;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.Connection;

import org.junit.jupiter.api.Test;

/** The game's connect from the start, and as the mixin redirects it under each route. */
class RoutingTest {
    /**
     * A single NIO event-loop thread shared by every connect made through this class, including
     * KillSwitchTest's.
     */
    static final EventLoopGroup GROUP = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    /**
     * Unresolved, so the host name reaches the proxy as text and is recorded as
     * "play.example.test:25565".
     */
    static final InetSocketAddress SERVER = InetSocketAddress.createUnresolved("play.example.test", 25565);

    /** Connects {@code connection} to {@code target} the way the game does, through the mixin's handler. */
    static ChannelFuture connect(InetSocketAddress target, Connection connection) throws Exception {
        Bootstrap bootstrap = new Bootstrap().group(GROUP).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // Places the Connection in the pipeline so it tracks whether the channel
                        // is connected and why it was disconnected.
                        ch.pipeline().addLast("packet_handler", connection);
                    }
                });
        // Calls the mixin's static method by name with the bootstrap, the raw address and port,
        // the target and the connection; the returned future belongs to whichever route it chose.
        ChannelFuture future = (ChannelFuture) TestHost.call(ConnectionMixin.class, null, "oriaProxy$connect",
                bootstrap, target.getAddress(), target.getPort(), target, connection);
        // Blocks until the connect settles either way, so callers can read isSuccess and cause at
        // once.
        return future.awaitUninterruptibly();
    }

    @Test
    void startConnectsThroughTheActiveProfileWithTheMixinsApplied() throws Exception {
        Path game = Files.createTempDirectory("oria-start");
        // An address of this machine that is not local to the mod: the proxy must be asked for it.
        String self = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !NetUtil.isLocal(a)).findFirst().orElseThrow().getHostAddress();
        try (TestProxy proxy = new TestProxy("alice", "pw")) {
            ProxyConfig c = ProxyConfig.load(game.resolve("config"));
            c.enabled = true;
            c.profiles.add(new ProxyConfig.Entry(
                    new ProxyProfile("P", ProxyType.SOCKS5, "127.0.0.1", proxy.port(), "alice", "pw"), false));
            c.save();
            // The commands print the proxy in use, connect to this machine on port 25565, then
            // quit.
            String out = TestHost.start(game, "getproxy", "connect " + self + ":25565", "quit");
            assertTrue(out.contains("Applied oria-proxy.mixins.json:ConnectionMixin from mod oria-proxy to net.minecraft.network.Connection"), out);
            assertTrue(out.contains("proxy: SOCKS @ 127.0.0.1/<unresolved>:" + proxy.port()), out);
            assertTrue(out.contains("connected: /" + self + ":25565 via /127.0.0.1:" + proxy.port()), out);
            // Exactly one target reached the proxy, the machine's own address, so even a directly
            // reachable host was sent through it.
            assertEquals(List.of(self + ":25565"), proxy.targets);
        }
    }

    @Test
    void proxiedOverHttpConnect() throws Exception {
        try (TestProxy proxy = new TestProxy("alice", "pw")) {
            TestHost.use(new ProxyProfile("P", ProxyType.HTTP, "127.0.0.1", proxy.port(), "alice", "pw"));
            Connection connection = new Connection();
            ChannelFuture f = connect(SERVER, connection);
            assertTrue(f.isSuccess(), String.valueOf(f.cause()));
            // The proxy records its target on its own thread, so the test waits for it.
            TestHost.await(() -> !proxy.targets.isEmpty());
            assertEquals(List.of("play.example.test:25565"), proxy.targets);
            TestHost.await(connection::isConnected);
            // A connection completed through HTTP CONNECT also makes the kill switch ACTIVE.
            assertEquals(KillSwitch.State.ACTIVE, KillSwitch.state());
            f.channel().close().awaitUninterruptibly();
        }
        TestHost.reset();
    }

    @Test
    void handshakeFailureIsNamed() throws Exception {
        try (TestProxy proxy = new TestProxy("alice", "pw")) {
            TestHost.use(new ProxyProfile("P", ProxyType.SOCKS5, "127.0.0.1", proxy.port(), "alice", "wrong"));
            Connection connection = new Connection();
            // A rejected handshake ends with the channel closed, so the test waits for that before
            // reading the reason.
            connect(SERVER, connection).channel().closeFuture().awaitUninterruptibly();
            // The reason names the profile and the translated authentication failure.
            assertEquals(OriaLang.get("oria.proxy.kill.handshake", "P", OriaLang.get("oria.proxy.fail.auth")),
                    connection.getDisconnectedReason().getString());
        }
        TestHost.reset();
    }

    @Test
    void blockedWhenEnabledWithoutUsableProfile() throws Exception {
        // An empty host makes the profile unusable; with the proxy enabled the connect fails with
        // ProxyBlockedException instead of going direct.
        TestHost.use(new ProxyProfile("Broken", ProxyType.SOCKS5, "", 1080, "", ""));
        ChannelFuture f = connect(SERVER, new Connection());
        assertFalse(f.isSuccess());
        assertInstanceOf(ProxyRouter.ProxyBlockedException.class, f.cause());
        assertEquals(KillSwitch.State.BLOCKED, KillSwitch.state());
        TestHost.reset();
    }

    @Test
    void directWhenOffOrLocal() throws Exception {
        // A loopback target on the local HTTP server's port, used as the local case.
        InetSocketAddress web = new InetSocketAddress(InetAddress.getLoopbackAddress(), TestHost.HTTP.getAddress().getPort());
        try (TestProxy proxy = new TestProxy(null, null)) {
            // Off: straight to the target; on: a local target still goes direct, never blocked.
            for (boolean on : new boolean[] {false, true}) {
                TestHost.use(new ProxyProfile("P", ProxyType.SOCKS5, "127.0.0.1", proxy.port(), "", ""));
                // Flips enabled after the profile is installed; publish makes the routing see the
                // change.
                ProxyRuntime.config().enabled = on;
                ProxyRuntime.publish();
                ChannelFuture f = connect(web, new Connection());
                assertTrue(f.isSuccess(), on + ": " + f.cause());
                f.channel().close().awaitUninterruptibly();
            }
            // Neither pass went through the proxy.
            assertTrue(proxy.targets.isEmpty());
        }
        TestHost.reset();
    }

    @Test
    void localAddresses() {
        // Private IPv4, bracketed unique-local IPv6, an upper-case localhost and link-local IPv6
        // all count as local.
        for (String local : new String[] {"192.168.0.10", "10.0.0.1", "[fd12::1]", "LOCALHOST", "fe80::1"}) {
            assertTrue(NetUtil.isLocalHost(local), local);
            assertTrue(NetUtil.isLocalTarget(InetSocketAddress.createUnresolved(local, 25565)), local);
        }
        // Public addresses, a public name and an empty host do not count as local.
        for (String remote : new String[] {"8.8.8.8", "play.example.test", "2001:db8::1", ""}) {
            assertFalse(NetUtil.isLocalHost(remote), remote);
        }
        // A null target reads as not local rather than throwing.
        assertFalse(NetUtil.isLocalTarget(null));
    }
}
