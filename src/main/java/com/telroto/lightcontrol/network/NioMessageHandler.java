/*
 * Adapts a Netty channel handler to the IServer callbacks. Each channel is known by the short text
 * of its channel id, which is passed to onConnected, onReceive and onDisconnected. The handler
 * tracks live channels in a ChannelSupervise and gives the server an IServerConnection, built at
 * construction, that sends to, broadcasts over or closes those channels by the same id string.
 */
package com.telroto.lightcontrol.network;

import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.network.websocket.ChannelSupervise;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class NioMessageHandler<MessageType> extends SimpleChannelInboundHandler<MessageType> {
    protected final ChannelSupervise channelSupervise = new ChannelSupervise();
    protected final IServer<String, MessageType> server;
    final IServerConnection<String, MessageType> serverConnection;

    public NioMessageHandler(IServer<String, MessageType> server) {
        this.server = server;
        // buildServerConnection is overridable and runs inside this constructor, so an override
        // executes before any subclass fields are initialized.
        serverConnection = buildServerConnection();
        server.onServerConnection(serverConnection);
    }

    /**
     * Wraps a consumer in a simple client server from AbstractClientServer.
     */
    public NioMessageHandler(Consumer<MessageType> consumer) {
        this(AbstractClientServer.createSimpleClientServer(consumer));
    }

    /**
     * Builds a server whose createClient delegates to the factory with the connection context
     * string.
     */
    public NioMessageHandler(IClientFactory<String, MessageType> clientFactory) {
        this(new AbstractClientServer<String, MessageType>() {
            @Override
            IClient<MessageType> createClient(String connectionContext) {
                return clientFactory.createClient(connectionContext);
            }
        });
    }

    protected IServerConnection<String, MessageType> buildServerConnection() {
        return new IServerConnection<String, MessageType>() {
            @Override
            public void sendMessage(String clientType, MessageType byteBuf) {
                // findChannel looks up the channel by its short id text, the same key handed to
                // the server callbacks.
                channelSupervise.findChannel(clientType).writeAndFlush(byteBuf);
            }

            @Override
            public void broadcastMessage(MessageType byteBuf) {
                channelSupervise.broadcast(byteBuf);
            }

            @Override
            public void disconnect(String clientType) {
                channelSupervise.findChannel(clientType).close();
            }
        };
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, MessageType serializable) throws Exception {
        server.onReceive(channelHandlerContext.channel().id().asShortText(), serializable);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        server.onConnected(ctx.channel().id().asShortText());
        channelSupervise.addChannel(ctx.channel());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        server.onDisconnected(ctx.channel().id().asShortText());
        channelSupervise.removeChannel(ctx.channel());
        super.channelInactive(ctx);
    }
}
