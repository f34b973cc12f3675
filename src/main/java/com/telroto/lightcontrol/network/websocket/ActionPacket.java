/*
 * Base message carrying an action name and a client id; Lombok supplies accessors, equals,
 * hashCode and toString.
 */
package com.telroto.lightcontrol.network.websocket;

import lombok.Data;

@Data
public class ActionPacket {
    String action;
    String clientId;
}
