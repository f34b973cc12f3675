/*
 * Stands in for the websocket relay server that network/websocket/WebSocketClientService dials
 * (default wss://relay.lampcloud.example:3000, LightControlApplication.WebSocketConfig), which cannot
 * be had. A small working replacement on netty's websocket server: it speaks the client's JSON
 * protocol ({"action", "clientId", "data"}) as that client expects it.
 */
package relay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.AttributeKey;

/**
 * Every websocket client gets a clientId. "register" records the sender as the device with the id
 * in data; "connect" from a user forwards {"action":"connect","data":userId} to the named device
 * (or answers "failed" "no device"). Any other packet goes to the clientId it names, else to the
 * sender's peer (the device a user connected to, the user a device was last connected by), with
 * clientId set to the sender's id. "ping" is answered with "pong". When a user leaves, its device
 * gets "disconnected"; when a device leaves, its users get "failed" "device offline".
 * <p>
 * Start it with {@code java relay.RelayServer [port]} (default 3000), or from a test with
 * {@code new RelayServer(0).start()} (returns the bound port) and {@link #stop()}.
 */
public class RelayServer {
    static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("relayClientId");
    static final AttributeKey<String> DEVICE_ID = AttributeKey.valueOf("relayDeviceId");
    static final AttributeKey<String> PEER = AttributeKey.valueOf("relayPeer");

    private final int port;
    private EventLoopGroup group;
    private Channel serverChannel;
    private final Map<String, Channel> clients = new ConcurrentHashMap<>();
    private final Map<String, Channel> devices = new ConcurrentHashMap<>();

    public RelayServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws InterruptedException {
        RelayServer server = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("Relay listening on ws://0.0.0.0:" + server.start());
        server.serverChannel.closeFuture().sync();
    }

    /**
     * Binds the port given to the constructor (0 picks a free one) and returns the bound port.
     */
    public int start() throws InterruptedException {
        // One thread for all clients keeps the packets of different clients in arrival order.
        group = new NioEventLoopGroup(1);
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 16),
                                new WebSocketServerProtocolHandler("/", null, true, 1 << 20, false, true),
                                new RelayHandler());
                    }
                }).bind(port).sync().channel();
        return getPort();
    }

    public int getPort() {
        return ((java.net.InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
            group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
            serverChannel = null;
        }
    }

    static JsonObject packet(String action, String clientId, String data) {
        JsonObject packet = new JsonObject();
        packet.addProperty("action", action);
        if (clientId != null)
            packet.addProperty("clientId", clientId);
        if (data != null)
            packet.addProperty("data", data);
        return packet;
    }

    static void send(Channel channel, JsonObject packet) {
        if (channel != null)
            channel.writeAndFlush(new TextWebSocketFrame(packet.toString()));
    }

    class RelayHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            String clientId = UUID.randomUUID().toString();
            ctx.channel().attr(CLIENT_ID).set(clientId);
            clients.put(clientId, ctx.channel());
            super.channelActive(ctx);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            Channel channel = ctx.channel();
            String clientId = channel.attr(CLIENT_ID).get();
            clients.remove(clientId);
            String deviceId = channel.attr(DEVICE_ID).get();
            if (deviceId != null) {
                devices.remove(deviceId, channel);
                for (Channel user : clients.values()) {
                    if (clientId.equals(user.attr(PEER).get()))
                        send(user, packet("failed", null, "device offline"));
                }
            } else if (channel.attr(PEER).get() != null) {
                send(clients.get(channel.attr(PEER).get()), packet("disconnected", clientId, clientId));
            }
            super.channelInactive(ctx);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            Channel from = ctx.channel();
            String fromId = from.attr(CLIENT_ID).get();
            JsonElement element;
            try {
                element = JsonParser.parseString(frame.text());
            } catch (RuntimeException e) {
                return;
            }
            if (!element.isJsonObject() || !element.getAsJsonObject().has("action"))
                return;
            JsonObject packet = element.getAsJsonObject();
            String action = packet.get("action").getAsString();
            JsonElement dataElement = packet.get("data");
            String data = dataElement != null && dataElement.isJsonPrimitive() ? dataElement.getAsString() : null;
            switch (action) {
                case "ping":
                    send(from, packet("pong", null, null));
                    break;
                case "register":
                    from.attr(DEVICE_ID).set(data);
                    Channel replaced = data == null ? null : devices.put(data, from);
                    if (replaced != null && replaced != from)
                        send(replaced, packet("failed", null, "device replaced"));
                    break;
                case "connect":
                    Channel device = data == null ? null : devices.get(data);
                    if (device == null) {
                        send(from, packet("failed", null, "no device"));
                    } else {
                        from.attr(PEER).set(device.attr(CLIENT_ID).get());
                        device.attr(PEER).set(fromId);
                        send(device, packet("connect", fromId, fromId));
                    }
                    break;
                default:
                    JsonElement to = packet.get("clientId");
                    String toId = to != null && to.isJsonPrimitive() ? to.getAsString() : from.attr(PEER).get();
                    Channel target = toId == null ? null : clients.get(toId);
                    if (target != null) {
                        packet.addProperty("clientId", fromId);
                        send(target, packet);
                    }
                    break;
            }
        }
    }
}
