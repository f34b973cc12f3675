/*
 * Turns incoming JSON text into packet objects and builds outgoing packets. Two static HashMaps,
 * shared by all callers and filled through the register methods before parsing, choose the target
 * for each action: either a whole-packet class, or a payload class whose result is wrapped in a
 * plain DataPacket. Actions in neither map that still carry a data member fall back to
 * JsonDataPacket, which keeps the payload as raw JSON.
 */
package com.telroto.lightcontrol.network.websocket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class PacketFactory {
    static Map<String, Class<? extends ActionPacket>> packetClasses = new HashMap<>();
    static Map<String, Class<?>> entityClasses = new HashMap<>();

    public static void registerPacketClass(String action, Class<? extends ActionPacket> clazz) {
        packetClasses.put(action, clazz);
    }

    public static void registerDataPacketClass(String action, Class<?> clazz) {
        entityClasses.put(action, clazz);
    }

    /**
     * Returns null for JSON that is not an object, that has no action member, or that has an
     * unregistered action and no data member; malformed text makes JsonParser throw.
     */
    public static ActionPacket parsePacket(String content) {
        JsonElement jsonElement = JsonParser.parseString(content);
        if (jsonElement.isJsonObject()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if (jsonObject.has("action")) {
                String action = jsonObject.get("action").getAsString();
                // For the same action, a registered packet class takes priority over a registered
                // data class.
                if (packetClasses.containsKey(action)) {
                    return getGson().fromJson(jsonElement, packetClasses.get(action));
                } else {
                    // dataPacket
                    if (jsonObject.has("data")) {
                        DataPacket dataPacket = new DataPacket();
                        dataPacket.setAction(action);
                        JsonElement dataElement = jsonObject.get("data");
                        if (entityClasses.containsKey(action)) {
                            // Only the data member is converted. clientId is never read on this
                            // path, so it stays null.
                            Object data = getGson().fromJson(dataElement, entityClasses.get(action));
                            dataPacket.setData(data);

                            return dataPacket;
                        } else {
                            // DataPacket<JsonElement>
                            dataPacket.setData(dataElement);
                            // Gson parses the whole object again into JsonDataPacket, so action,
                            // clientId and the raw data element come from the JSON.
                            return getGson().fromJson(jsonElement, JsonDataPacket.class);
                        }
                    }
                }
            }
        }
        return null;
    }

    static Gson getGson() {
        // A new Gson is built on every call. Static and protected fields are ignored both when
        // reading and when writing JSON.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PROTECTED).create();
    }

    public static <T> ActionPacket createActionPacket(String action, T data) {
        return createActionPacket(action, null, data);
    }

    /**
     * Builds a raw DataPacket. The two-argument overload passes a null clientId, so
     * createActionPacket("x", d) yields action "x", clientId null and data d.
     */
    public static <T> ActionPacket createActionPacket(String action, String clientId, T data) {
        DataPacket packet = new DataPacket();
        packet.setAction(action);
        packet.setClientId(clientId);
        packet.setData(data);
        return packet;
    }
}
