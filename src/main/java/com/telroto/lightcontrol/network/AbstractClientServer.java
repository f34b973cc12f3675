/*
 * Server-side dispatcher that keeps one client object per client id and routes connection events
 * and messages to it. On connect it builds a connection bound to the id, hands it to a new client,
 * registers the client and only then calls its onConnected, so the client can already reply from
 * that callback. Messages and disconnects for ids with no registered client are dropped. Calls the
 * client makes on its connection come back through the server's own sendMessage, broadcastMessage
 * and disconnect.
 */
package com.telroto.lightcontrol.network;

import com.telroto.lightcontrol.function.Consumer;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractClientServer<ClientType, MessageType> extends AbstractServer<ClientType, MessageType> {
    final Map<ClientType, IClient<MessageType>> clientMap = new HashMap<>();

    @Override
    public void onConnected(ClientType clientId) {
        IClientConnection<MessageType> clientConnection = createClientConnection(clientId);
        IClient<MessageType> client = createClient(clientId);
        client.onClientConnection(clientConnection);
        // A repeated connect for the same id replaces the earlier client without calling its
        // onDisconnected.
        clientMap.put(clientId, client);
        client.onConnected();
    }

    protected IClientConnection<MessageType> createClientConnection(ClientType clientId) {
        return new SimpleClientConnection(clientId);
    }

    @Override
    public void onDisconnected(ClientType clientId) {
        IClient<MessageType> client = findClient(clientId);
        if(client != null) {
            client.onDisconnected();
            // The client is notified before it leaves the map.
            clientMap.remove(clientId);
        }
    }

    protected IClient<MessageType> findClient(ClientType clientId) {
        return clientMap.get(clientId);
    }

    @Override
    public void onReceive(ClientType clientId, MessageType message) {
        IClient<MessageType> client = findClient(clientId);
        if(client != null) {
            client.onReceive(message);
        }
    }

    abstract IClient<MessageType> createClient(ClientType clientId);

    protected class SimpleClientConnection implements IClientConnection<MessageType> {
        private final ClientType clientId;

        public SimpleClientConnection(ClientType clientId) {
            this.clientId = clientId;
        }

        @Override
        public void reply(MessageType message) {
            sendMessage(clientId, message);
        }

        @Override
        public void broadcast(MessageType message) {
            broadcastMessage(message);
        }

        @Override
        public void disconnect() {
            // The outer qualifier is needed because the inner no-argument disconnect hides the
            // outer disconnect(ClientType) by name.
            AbstractClientServer.this.disconnect(clientId);
        }
    }

    /**
     * Every client of the returned server passes each received message to the one processor, and
     * the processor is not told which client sent it.
     */
    public static <ClientType, MessageType> AbstractClientServer<ClientType, MessageType> createSimpleClientServer(Consumer<MessageType> processor){
        return new AbstractClientServer<ClientType, MessageType>() {
            @Override
            IClient<MessageType> createClient(ClientType clientId) {
                return new AbstractClient<MessageType>(){
                    @Override
                    public void onReceive(MessageType message) {
                        processor.accept(message);
                    }
                };
            }
        };
    }
}
