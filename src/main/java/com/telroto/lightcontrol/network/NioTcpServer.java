/*
 * Starts a Netty TCP server on the port a subclass supplies and lets the subclass build each
 * accepted connection's pipeline. start binds synchronously and returns once the port is bound.
 * The bound channel is kept so that stop can close it, and closing it, by stop or otherwise, shuts
 * down both event loop groups and then runs the onStop callback.
 */
package com.telroto.lightcontrol.network;

import android.util.Log;

import com.telroto.lightcontrol.utils.CustomExceptionHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

public abstract class NioTcpServer {
    private Channel serverChannel;

    public void stop() {
        if(serverChannel != null) {
            Log.i("NioTcpServer", "close server");
            serverChannel.close();
            serverChannel = null;
        }
    }

    public void start() {
        start(() -> {});
    }

    public void start(Runnable onStop) {
        // One boss thread accepts connections, and the worker group handles the accepted channels.
        final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        final EventLoopGroup workerGroup = new NioEventLoopGroup();

        try {
            ServerBootstrap b = new ServerBootstrap();
            // The server socket gets a backlog of 128 pending connections, address reuse, pooled
            // buffers and a receive buffer of 1024 * 10240 = 10,485,760 bytes. Accepted channels
            // get pooled buffers, Nagle disabled and keep-alive.
            b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {//ChannelInitializer用于设置Channel的ChannelHandler
                @Override
                protected void initChannel(SocketChannel socketChannel) throws Exception {
                    setupChildHandler(socketChannel);
                }
            }).option(ChannelOption.SO_BACKLOG, 128)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .option(ChannelOption.SO_RCVBUF, 1024 *10240)
                    .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);
            // sync blocks until the bind finishes and rethrows a bind failure, such as a port
            // already in use, into the catch below.
            ChannelFuture f = b.bind(getPort()).sync();//绑定端口，开始接收请求

            Log.i("NioTcpServer", "Start " + getName() + " success with port:" + getPort());
            serverChannel = f.channel();
            // Runs once the server channel closes; onStop is not run when start fails in the catch
            // below.
            serverChannel.closeFuture().addListener(future -> {
                Log.i("NioTcpServer", getName() + " stopped");
                workerGroup.shutdownGracefully();
                bossGroup.shutdownGracefully();
                onStop.run();
            });
        } catch (Exception e) {
            Log.e("NioTcpServer", "MJ netty server error", e);
            CustomExceptionHandler.uploadLog(e);
            // A failed start releases both groups here, because the close listener is never
            // attached in that case.
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }

    protected void setupChildHandler(SocketChannel socketChannel) {
        ChannelPipeline pipeline = socketChannel.pipeline();
        buildPipeline(pipeline);
    }

    protected abstract void buildPipeline(ChannelPipeline pipeline);
    protected abstract int getPort();
    protected String getName() {
        return getClass().getName();
    }
}
