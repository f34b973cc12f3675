/*
 * Base server that stores the transport connection given by onServerConnection and forwards
 * sendMessage, broadcastMessage and disconnect to it.
 */
package com.telroto.lightcontrol.network;

public abstract class AbstractServer<ClientType, MessageType> implements IServer<ClientType, MessageType>, IServerConnection<ClientType, MessageType> {
    /**
     * Stays null until onServerConnection runs, so all three forwarding methods need that call
     * first.
     */
    private IServerConnection<ClientType, MessageType> serviceConnection;

    @Override
    public void onServerConnection(IServerConnection<ClientType, MessageType> serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    @Override
    public void sendMessage(ClientType clientId, MessageType message) {
        serviceConnection.sendMessage(clientId, message);
    }

    @Override
    public void broadcastMessage(MessageType message) {
        serviceConnection.broadcastMessage(message);
    }

    @Override
    public void disconnect(ClientType clientId) {
        serviceConnection.disconnect(clientId);
    }
}
