package com.telroto.lightcontrol.network;

public interface IClientConnection<MessageType> {
    /**
     * Reply message to the client who sent onReceive
     * @param message message to reply
     */
    void reply(MessageType message);

    /**
     * Broadcast message to all clients connected to the server
     * @param message message to broadcast
     */
    default void broadcast(MessageType message){}

    /**
     * Disconnect from server
     */
    void disconnect();

    /**
     * Call server commands, a separated channel that bypass {@link IServerConnection#sendMessage(Object, Object)}
     * @param message command message
     */
    default void callServerCommand(MessageType message) {

    }
}
