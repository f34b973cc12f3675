/*
 * Netty inbound handler that takes each text frame and passes its String on down the pipeline;
 * SimpleChannelInboundHandler releases the frame after channelRead0 returns.
 */
package com.telroto.lightcontrol.network.websocket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

public class WebSocketTextHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
    public WebSocketTextHandler ()
    {

    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) throws Exception {
        ctx.fireChannelRead(msg.text());
    }
}
