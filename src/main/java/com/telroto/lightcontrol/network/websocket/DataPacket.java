/*
 * Extends ActionPacket with a generic data payload; equals and hashCode also compare the inherited
 * action and clientId.
 */
package com.telroto.lightcontrol.network.websocket;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DataPacket<T>  extends ActionPacket {
    T data;

}
