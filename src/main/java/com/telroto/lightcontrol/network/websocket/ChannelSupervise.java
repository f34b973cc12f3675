/*
 * Tracks open Netty channels twice: in a ChannelGroup for broadcasting, and in a map from each
 * channel id's short text to the full id for string lookup. addChannel fills both and returns the
 * short text, which callers later pass to findChannel or removeChannel(String).
 */
package com.telroto.lightcontrol.network.websocket;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ChannelSupervise {

    private final ChannelGroup channelGroup = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /**
     * Keyed by the short id text. Every add and remove updates this map together with the group.
     */
    private final ConcurrentMap<String, ChannelId> channelMap = new ConcurrentHashMap();

    public String addChannel(Channel channel) {
        channelGroup.add(channel);
        String channelId = channel.id().asShortText();
        channelMap.put(channelId, channel.id());
        return channelId;
    }

    public void removeChannel(Channel channel) {
        channelGroup.remove(channel);
        channelMap.remove(channel.id().asShortText());
    }

    /**
     * The channel is looked up before its map entry is removed, because findChannel needs that
     * entry to resolve it.
     */
    public void removeChannel(String channelId) {
        channelGroup.remove(findChannel(channelId));
        channelMap.remove(channelId);
    }

    public Channel findChannel(String channelId) {
        return channelGroup.find(channelMap.get(channelId));
    }

    public void broadcast(Object o) {
        // Writes and flushes the same object to every channel currently in the group.
        channelGroup.writeAndFlush(o);
    }

}
