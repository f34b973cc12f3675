/*
 * Fixes DataPacket's payload type to a Gson JsonElement, so Gson can deserialise into a concrete,
 * non-generic class.
 */
package com.telroto.lightcontrol.network.websocket;

import com.google.gson.JsonElement;

public class JsonDataPacket extends DataPacket<JsonElement> {
}
