/*
 * Creates the client object attached to a newly connected client id.
 */
package com.telroto.lightcontrol.network;

public interface IClientFactory<ClientType, MessageType> {
    IClient<MessageType> createClient(ClientType clientId);
}
