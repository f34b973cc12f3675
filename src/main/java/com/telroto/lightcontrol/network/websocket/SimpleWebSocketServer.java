/*
 * Netty TCP server on port 8831. Its pipeline has no HTTP handshake handlers, so it speaks
 * WebSocket frames directly and passes the decoded frames to WebSocketTextHandler.
 */
package com.telroto.lightcontrol.network.websocket;

import com.telroto.lightcontrol.network.NioTcpServer;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.websocketx.WebSocket08FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocket08FrameEncoder;

public class SimpleWebSocketServer extends NioTcpServer {
    public static final int PORT = 8831;

    @Override
    protected void buildPipeline(ChannelPipeline pipeline) {
        // The encoder's false sends outgoing frames unmasked. The decoder's false, true, 65536
        // accepts unmasked frames, allows extensions and limits each frame payload to 65536 bytes.
        pipeline.addLast("ws-encoder", new WebSocket08FrameEncoder(false))
                .addLast("ws-decoder", new WebSocket08FrameDecoder(false, true, 65536))
                .addLast("handler", new WebSocketTextHandler());
    }

    @Override
    protected int getPort() {
        return PORT;
    }


}
