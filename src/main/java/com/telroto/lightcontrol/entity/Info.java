/*
 * Describes a device's identity as two annotated parts: a type code at offset 0 and a Version
 * object at offset 1. INFO_TYPE holds the known type codes and their short names, and its checks
 * treat codes 0x1D and 0x1E as panels alongside 0x03. getType and toString both go through those
 * checks, so panel variants read back as plain panels while the field keeps the stored code.
 * Lombok's @Data supplies the remaining accessors and skips the two methods written here.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.ValueArray;
import com.telroto.lightcontrol.network.annotation.PublishType;
import lombok.Data;

@Data
public class Info {

    @CommandPart
    @IntValueBind(type = IntValueBind.BindType.INT_SET, values = {1, 2, 3, 4, 5, 6, 7, 8, 9})
    @ValueArray(valueArrayIdName = "device_type")
    @PublishType(name = "type")
    int type = INFO_TYPE.TYPE_UNKNOWN;

    @CommandPart(offset = 1, type = CommandPart.Type.OBJECT)
    @PublishType(name = "version", type = PublishType.Type.STRING, prefix = "v")
    Version version = new Version();

    /**
     * Joins the type name and the version text with no separator, for example "lamp" followed by
     * the version's string form; an unknown code puts "?" first.
     */
    public String toString() {
        return String.valueOf(INFO_TYPE.getName(type)) + String.valueOf(version);
    }

    // panel variants are reported as the plain panel type
    public int getType() {
        // Example: a stored 0x1E returns 3, while 0x01 is returned unchanged as 1.
        return INFO_TYPE.isPanelType(type) ? INFO_TYPE.TYPE_PANEL : type;
    }

    public static class INFO_TYPE {

        public static final int TYPE_UNKNOWN = 0x00;
        public static final int TYPE_LAMP = 0x01;
        public static final int TYPE_DONGLE = 0x02;
        public static final int TYPE_PANEL = 0x03;
        public static final int TYPE_SENSOR = 0x04;
        public static final int TYPE_ALS = 0x05;
        public static final int TYPE_RELAY = 0x06;
        public static final int TYPE_FREE_PANEL = 0x07;
        public static final int TYPE_CURTAIN = 0x08;
        public static final int TYPE_VOICE_CONTROLLER = 0x09;

        /**
         * TYPE_ALL lies outside the known codes: isValidType returns false for it and getName
         * returns "?".
         */
        public static final int TYPE_ALL = -1;

        public static final String TYPE_STRING_LAMP = "lamp";
        public static final String TYPE_STRING_DONGLE = "dongle";
        public static final String TYPE_STRING_PANEL = "panel";
        public static final String TYPE_STRING_SENSOR = "sensor";
        public static final String TYPE_STRING_ALS = "als";
        public static final String TYPE_STRING_RELAY = "relay";
        public static final String TYPE_STRING_FREE_PANEL = "free";
        public static final String TYPE_STRING_CURTAIN = "curtain";
        public static final String TYPE_STRING_VOICE_CONTROLLER = "voice";

        /**
         * Panel variants pass first; after that only codes 1 to 9 are valid, so TYPE_UNKNOWN (0)
         * and TYPE_ALL (-1) are rejected.
         */
        public static boolean isValidType(int type) {

            if (INFO_TYPE.isPanelType(type)) {
                return true;
            }

            switch (type) {

                case TYPE_LAMP:
                case TYPE_DONGLE:
                case TYPE_PANEL:
                case TYPE_SENSOR:
                case TYPE_ALS:
                case TYPE_RELAY:
                case TYPE_FREE_PANEL:
                case TYPE_CURTAIN:
                case TYPE_VOICE_CONTROLLER:
                    return true;
                default:
                    return false;
            }

        }

        /**
         * Codes 0x1D and 0x1E map to "panel" before the switch is reached; any code outside 1 to 9
         * returns "?" rather than null.
         */
        public static String getName(int type) {

            if (INFO_TYPE.isPanelType(type)) {
                return TYPE_STRING_PANEL;
            }

            switch (type) {
                case TYPE_LAMP:
                    return TYPE_STRING_LAMP;
                case TYPE_DONGLE:
                    return TYPE_STRING_DONGLE;
                case TYPE_PANEL:
                    return TYPE_STRING_PANEL;
                case TYPE_SENSOR:
                    return TYPE_STRING_SENSOR;
                case TYPE_ALS:
                    return TYPE_STRING_ALS;
                case TYPE_RELAY:
                    return TYPE_STRING_RELAY;
                case TYPE_FREE_PANEL:
                    return TYPE_STRING_FREE_PANEL;
                case TYPE_CURTAIN:
                    return TYPE_STRING_CURTAIN;
                case TYPE_VOICE_CONTROLLER:
                    return TYPE_STRING_VOICE_CONTROLLER;
                default:
                    return "?";
            }
        }

        /**
         * The only place the extra panel codes are listed; adding a code here changes getType,
         * getName and isValidType together.
         */
        public static boolean isPanelType(int type) {

            return type == TYPE_PANEL || type == 0x1D || type == 0x1E;
        }
    }
}
