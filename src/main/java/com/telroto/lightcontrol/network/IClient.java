package com.telroto.lightcontrol.network;

public interface IClient<MessageType>{
    /**
     * Client Connected after server's onConnected
     */
    void onConnected();
    /**
     * Client Disconnected
     */
    void onDisconnected();
    /**
     * Server receive message triggered from specific client
     * @param message received from specific client
     */
    void onReceive(MessageType message);
    /**
     * Server and client communicate through a IClientConnection
     * @param clientConnection the communication channel
     */
    void onClientConnection(IClientConnection<MessageType> clientConnection);
}
