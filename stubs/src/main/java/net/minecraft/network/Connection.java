/*
 * Stand-in for the game's network connection (the game is not served here; it speaks no game
 * protocol). connect builds a Netty bootstrap whose pipeline ends in the Connection and connects it
 * to the resolved address; the Connection knows its channel once it is active, and disconnect
 * closes it. An exception in the pipeline disconnects with its message as the reason, unless a
 * reason was already given.
 */
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;

import net.minecraft.network.chat.Component;

public class Connection extends ChannelInboundHandlerAdapter {
    private static final EventLoopGroup GROUP = new MultiThreadIoEventLoopGroup(0,
            new DefaultThreadFactory("Netty Client IO", true), NioIoHandler.newFactory());

    private volatile Channel channel;
    private volatile Component disconnectReason;

    public static ChannelFuture connect(InetSocketAddress address, Connection connection) {
        Bootstrap bootstrap = new Bootstrap().group(GROUP).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast("packet_handler", connection);
                    }
                });
        return bootstrap.connect(address.getAddress(), address.getPort());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channel = ctx.channel();
        super.channelActive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (disconnectReason == null) disconnectReason = Component.literal(String.valueOf(cause.getMessage()));
        ctx.close();
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    public boolean isConnecting() {
        return channel == null;
    }

    public void disconnect(Component reason) {
        disconnectReason = reason;
        if (channel != null) channel.close();
    }

    public Component getDisconnectedReason() {
        return disconnectReason;
    }
}
