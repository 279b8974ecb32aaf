/*
 * Hands the game's connection opening to ProxyRouter. Connection#connect builds its Netty
 * bootstrap and then connects it to the resolved address; that last call is redirected, with the
 * target address and the Connection it opens for, so the router can connect directly, through the
 * active proxy, or fail the attempt. The vanilla connect stays available to the router as a supplier.
 */
package fr.syvara.proxy.mixin;

import fr.syvara.proxy.net.ProxyRouter;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Routes Connection#connect's bootstrap connect through ProxyRouter#connect. */
@Mixin(Connection.class)
public abstract class ConnectionMixin {

	@Redirect(method = "connect", at = @At(value = "INVOKE",
			target = "Lio/netty/bootstrap/Bootstrap;connect(Ljava/net/InetAddress;I)Lio/netty/channel/ChannelFuture;"))
	private static ChannelFuture oriaProxy$connect(Bootstrap bootstrap, InetAddress host, int port,
			InetSocketAddress target, Connection connection) {
		return ProxyRouter.connect(bootstrap, target, connection, () -> bootstrap.connect(host, port));
	}
}
