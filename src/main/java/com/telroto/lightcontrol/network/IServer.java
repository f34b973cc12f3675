package com.telroto.lightcontrol.network;

public interface IServer<ClientType, MessageType> {
    /**
     * Client connected to server
     * @param clientId client id
     */
    void onConnected(ClientType clientId);

    /**
     * Client disconnected from server
     * @param clientId client id
     */
    void onDisconnected(ClientType clientId);

    /**
     * Server receive message triggered from specific client
     * @param clientId client id
     * @param message received from specific client
     */
    void onReceive(ClientType clientId, MessageType message);

    /**
     * Server and client communicate through a IServerConnection
     * @param serviceConnection the communication channel
     */
    void onServerConnection(IServerConnection<ClientType, MessageType> serviceConnection);
}
