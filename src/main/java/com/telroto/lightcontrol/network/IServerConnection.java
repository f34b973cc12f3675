/*
 * Abstracts sending to one client, broadcasting, and disconnecting a client, with clients
 * identified by ClientType.
 */
package com.telroto.lightcontrol.network;

public interface IServerConnection<ClientType, MessageType> {
    void sendMessage(ClientType clientType, MessageType message);
    void broadcastMessage(MessageType message);
    void disconnect(ClientType clientType);
}
