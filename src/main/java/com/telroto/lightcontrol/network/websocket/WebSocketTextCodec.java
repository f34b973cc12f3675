/*
 * Netty codec that turns each outbound String into a TextWebSocketFrame and each inbound text
 * frame into its String, so the handlers after it work with plain text.
 */
package com.telroto.lightcontrol.network.websocket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

public class WebSocketTextCodec extends MessageToMessageCodec<TextWebSocketFrame, String> {

    public WebSocketTextCodec ()
    {

    }
    @Override
    protected void encode(ChannelHandlerContext ctx, String msg, List<Object> out) throws Exception {
        out.add(new TextWebSocketFrame(msg));
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, TextWebSocketFrame msg, List<Object> out) throws Exception {
        String data = msg.text();
        out.add (data);
    }
}
