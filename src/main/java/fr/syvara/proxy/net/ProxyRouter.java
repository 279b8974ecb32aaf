/*
 * Routes each outgoing game connection according to ProxyRuntime.plan. A direct route leaves the
 * bootstrap alone, and a blocked route installs a Blocker that fails the connect promise. A
 * proxied route registers the connection with KillSwitch and puts a Netty ProxyHandler and a Guard
 * in front of the bootstrap's original handler. Both non-direct routes swap in a no-op resolver so
 * the target name is not looked up locally. Guard reports a finished handshake to
 * KillSwitch.connected and turns ProxyConnectException into a translated IOException.
 */
package fr.syvara.proxy.net;

import fr.syvara.lib.OriaLang;
import fr.syvara.proxy.OriaProxy;
import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.config.ProxyType;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.ProxyConnectException;
import io.netty.handler.proxy.ProxyConnectionEvent;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;
import io.netty.resolver.NoopAddressResolverGroup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Supplier;

import net.minecraft.network.Connection;

/**
 * The connection gate: every server connection attempt funnels through
 * {@link ProxyRuntime#plan}, and is let through, proxied, or failed by this class.
 */
public final class ProxyRouter {

	/** Pipeline name of the proxy handler. */
	public static final String HANDLER = "oria_proxy";
	/** Second handler: reports handshake failures as a readable, short exception. */
	public static final String GUARD = "oria_proxy_guard";

	private ProxyRouter() {}

	/** Thrown by a blocked connection attempt. */
	public static final class ProxyBlockedException extends IOException {
		public ProxyBlockedException(String message) {
			super(message);
		}
	}

	/**
	 * Connects under the current plan. DIRECT defers to vanilla for resolved
	 * targets; BLOCK fails the attempt; otherwise the SOCKS/HTTP handshake is
	 * spliced into the fresh pipeline.
	 */
	public static ChannelFuture connect(Bootstrap bootstrap, InetSocketAddress target,
			Connection connection, Supplier<ChannelFuture> vanilla) {
		ProxyRuntime.Plan plan = ProxyRuntime.plan(target);
		// Read before the handler is replaced, so Init can still add the original setup to the
		// pipeline.
		ChannelHandler original = bootstrap.config().handler();
		return switch (plan.route()) {
			case DIRECT -> {
				// An unresolved target is connected by the bootstrap itself.
				yield target.isUnresolved() ? bootstrap.connect(target) : vanilla.get();
			}
			case BLOCK -> {
				String reason = OriaLang.get(plan.blockKey());
				OriaProxy.LOGGER.warn("Oria Proxy: connection to {} blocked ({})",
						target.getHostString(), plan.blockKey());
				// A null profile with a reason makes Init install only the Blocker.
				bootstrap.handler(new Init(original, null, reason));
				// Don't resolve the blocked target's name.
				bootstrap.resolver(NoopAddressResolverGroup.INSTANCE);
				// The connect still goes through the bootstrap, so the caller gets a future that
				// fails with ProxyBlockedException rather than an exception thrown here.
				yield bootstrap.connect(target);
			}
			// Every route other than DIRECT and BLOCK is treated as proxied through
			// plan.profile().
			default -> {
				// Registered before connecting, so live() sees the connection once it is
				// connected, and the entry survives while it is still connecting.
				KillSwitch.track(connection, plan.profile());
				bootstrap.handler(new Init(original, plan.profile(), null));
				// Leave name resolution to the proxy.
				bootstrap.resolver(NoopAddressResolverGroup.INSTANCE);
				yield bootstrap.connect(target);
			}
		};
	}

	/** The Netty handler speaking {@code profile}'s proxy protocol to the proxy server. */
	static ProxyHandler createHandler(ProxyProfile p) {
		var proxy = new InetSocketAddress(p.host(), p.port());
		// Any type other than HTTP gets a SOCKS5 handler.
		ProxyHandler h = p.type() == ProxyType.HTTP
				? (p.hasCredentials()
				? new HttpProxyHandler(proxy, p.username(), p.password())
				: new HttpProxyHandler(proxy))
				: (p.hasCredentials()
				? new Socks5ProxyHandler(proxy, p.username(), p.password())
				: new Socks5ProxyHandler(proxy));
		// The handshake gets 10 seconds, more than the heartbeat's 4-second PROBE_TIMEOUT_MS.
		h.setConnectTimeoutMillis(ProxyRuntime.CONNECT_TIMEOUT_MS);
		return h;
	}

	/** Applies either the proxy pipeline ahead of vanilla, or a blocker that fails the connect. */
	private static final class Init extends ChannelInitializer<Channel> {
		private final ChannelHandler original;
		private final ProxyProfile profile;
		private final String blockReason;

		Init(ChannelHandler original, ProxyProfile profile, String blockReason) {
			this.original = original;
			this.profile = profile;
			this.blockReason = blockReason;
		}

		@Override
		protected void initChannel(Channel ch) {
			ChannelPipeline pipeline = ch.pipeline();
			// The original handler goes in first, and addFirst then places the added handlers
			// ahead of it.
			if (original != null) pipeline.addLast(original);
			if (blockReason != null) {
				pipeline.addFirst(GUARD, new Blocker(blockReason));
				// The blocked route stops here, so no proxy handler is added.
				return;
			}
			pipeline.addFirst(HANDLER, createHandler(profile));
			// Inbound events travel head to tail, so Guard sees the proxy handler's events and
			// exceptions before the original handler does.
			pipeline.addAfter(HANDLER, GUARD, new Guard(profile));
		}
	}

	/** Outermost handler that fails any connect attempt reaching the pipeline. */
	private static final class Blocker extends ChannelDuplexHandler {
		private final String reason;

		Blocker(String reason) {
			this.reason = reason;
		}

		@Override
		public void connect(ChannelHandlerContext ctx, SocketAddress remote, SocketAddress local,
				ChannelPromise promise) {
			// Failing the promise makes the future from connect fail with this exception; the
			// connect is not passed on, so nothing reaches the network.
			ProxyBlockedException e = new ProxyBlockedException(OriaLang.get("oria.proxy.kill.blocked", reason));
			promise.setFailure(e);
			ctx.close();
		}
	}

	/** Reports handshake completion and translates proxy failures into readable exceptions. */
	private static final class Guard extends ChannelDuplexHandler {
		private final ProxyProfile profile;
		private long start;

		Guard(ProxyProfile profile) {
			this.profile = profile;
		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			// Timing starts once the TCP link to the proxy is up, so the reported latency covers
			// the proxy handshake from that point.
			start = System.nanoTime();
			super.channelActive(ctx);
		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt instanceof ProxyConnectionEvent) {
				// start stays 0 if channelActive never ran here; -1 then tells connected to keep
				// the previous latency.
				KillSwitch.connected(start == 0 ? -1 : (System.nanoTime() - start) / 1_000_000L);
				OriaProxy.LOGGER.info("Oria Proxy: connected through {}", profile.displayName());
			}
			// Forwarded in every case so later handlers still receive the event.
			super.userEventTriggered(ctx, evt);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			if (cause instanceof ProxyConnectException) {
				String key = ProxyProbe.classify(cause);
				OriaProxy.LOGGER.warn("Oria Proxy: handshake with {} failed ({})",
						profile.displayName(), key);
				// The ProxyConnectException is replaced rather than wrapped, so later handlers see
				// one short message naming the profile and the translated reason.
				ctx.fireExceptionCaught(new IOException(OriaLang.get("oria.proxy.kill.handshake",
						profile.displayName(), OriaLang.get(key))));
				return;
			}
			ctx.fireExceptionCaught(cause);
		}
	}
}
