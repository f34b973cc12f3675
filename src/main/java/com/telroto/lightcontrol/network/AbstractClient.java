/*
 * Base client that forwards reply, broadcast and disconnect to the connection handed over by
 * onClientConnection. Subclasses supply onReceive, and the connect and disconnect notifications do
 * nothing by default.
 */
package com.telroto.lightcontrol.network;

public abstract class AbstractClient<MessageType> implements IClient<MessageType>, IClientConnection<MessageType> {
    /**
     * Stays null until onClientConnection runs, so the three forwarding methods need that call
     * first.
     */
    private IClientConnection<MessageType> clientConnection;

    @Override
    public void reply(MessageType message) {
        clientConnection.reply(message);
    }

    @Override
    public void broadcast(MessageType message) {
        clientConnection.broadcast(message);
    }

    @Override
    public void disconnect() {
        clientConnection.disconnect();
    }

    @Override
    public void onClientConnection(IClientConnection<MessageType> clientConnection) {
        this.clientConnection = clientConnection;
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }
}
