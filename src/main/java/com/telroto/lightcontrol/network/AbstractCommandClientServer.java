/*
 * Client-server whose connections also carry a command channel. callServerCommand looks up the
 * sending client and passes it with the message to onClientCommand, which by default drops the
 * client and calls the abstract one-argument handler.
 */
package com.telroto.lightcontrol.network;

public abstract class AbstractCommandClientServer<ClientType, MessageType> extends AbstractClientServer<ClientType, MessageType> {
    @Override
    protected IClientConnection<MessageType> createClientConnection(ClientType clientId) {
        return new SimpleClientConnection(clientId){
            @Override
            public void callServerCommand(MessageType message) {
                onClientCommand(findClient(clientId), message);
            }
        };
    }

    protected void onClientCommand(IClient<MessageType> client, MessageType message) {
        onClientCommand(message);
    }

    abstract void onClientCommand(MessageType message);
}
