/*
 * Holds the numeric codes that command objects put on the wire: an opcode table with a test for
 * which opcodes take the no-debug flag, and one constant class per setting family listing its
 * data-point IDs. Command bodies implement this interface and report their opcode through
 * getOpCode, and LampCommand carries such a body after its header. Nested types of an interface
 * are inherited, so an implementer such as SimpleCommand can name OPCode directly; its noDebug
 * step asks OPCode.canDebug before setting bit 0x80. Nothing here holds state: every member is a
 * compile-time constant or a static function that depends only on its argument.
 */
package com.telroto.lightcontrol.command;

public interface ILampCommand {
	
	/**
	 * Opcodes are plain ints below 0x80 (the largest is 0x61), which leaves bit 0x80 free for the
	 * flag that SimpleCommand.noDebug ORs in. Every SET code that has a _UA partner is even, and
	 * the partner is SET plus one, so SimpleCommand.noAnswer's OR with 0x01 turns 0x38 into 0x39;
	 * after noDebug as well, the value reported by getOpCode is 0xB9.
	 */
	public static class OPCode {
		
		public final static int OPC_BEACON = 0x00;
		public final static int OPC_SEN_STS = 0x01;
		public final static int OPC_HEART_BEAT_STS = 0x02;
		public final static int OPC_SCAN_DEV_SET = 0x03;
		public final static int OPC_ALC_UCA_SET = 0x04;
		public final static int OPC_QUIT_SCAN_SET = 0x05;
		public final static int OPC_UID_GET = 0x06;
		public final static int OPC_UID_STS = 0x07;
		public final static int OPC_BEACON_NEW = 0x0A;
		public final static int OPC_HEART_BEAT_NEW_STS = 0x0B;
		public final static int OPC_GROUPING_SET = 0x10;
		public final static int OPC_ADD_NBR_SET = 0x11;
		public final static int OPC_DEL_NBR_SET = 0x12;
		public final static int OPC_RESET_KEEP_SET = 0x0F;
		public final static int OPC_RESTART_SET = 0x20;
		public final static int OPC_RESTORE_SET = 0x21;
		public final static int OPC_USER_CFG_SET = 0x22;
		public final static int OPC_USER_CFG_SET_UA = 0x23;
		public final static int OPC_USER_CFG_GET = 0x24;
		public final static int OPC_USER_CFG_STS = 0x25;
		public final static int OPC_BYTES_SET = 0x28;
		public final static int OPC_BYTES_SET_UA = 0x29;
		public final static int OPC_BYTES_GET = 0x2A;
		public final static int OPC_BYTES_STS = 0x2B;
		public final static int OPC_BITS_SET = 0x2C;
		public final static int OPC_BITS_SET_UA = 0x2D;
		public final static int OPC_BITS_GET = 0x2E;
		public final static int OPC_BITS_STS = 0x2F;
		public final static int OPC_DEV_INFO_GET = 0x30;
		public final static int OPC_DEV_INFO_STS = 0x31;
		public final static int OPC_USE_INFO_GET = 0x32;
		public final static int OPC_USE_INFO_STS = 0x33;
		public final static int OPC_NWK_SETTING_SET = 0x38;
		public final static int OPC_NWK_SETTING_SET_UA = 0x39;
		public final static int OPC_NWK_SETTING_GET = 0x3A;
		public final static int OPC_NWK_SETTING_STS = 0x3B;
		/**
		 * The RF family is declared after the network family although its values are lower; only
		 * the values matter to the switch in canDebug, not the order of declaration.
		 */
		public final static int OPC_RF_SETTING_SET = 0x34;
		public final static int OPC_RF_SETTING_SET_UA = 0x35;
		public final static int OPC_RF_SETTING_GET = 0x36;
		public final static int OPC_RF_SETTING_STS = 0x37;
		public final static int OPC_SUBSCRIBE_SET = 0x3C;
		public final static int OPC_SUBSCRIBE_SET_UA = 0x3D;
		public final static int OPC_SUBSCRIBE_GET = 0x3E;
		public final static int OPC_SUBSCRIBE_STS = 0x3F;
		public final static int OPC_HEART_BEAT_SETTING_SET = 0x40;
		public final static int OPC_HEART_BEAT_SETTING_SET_UA = 0x41;
		public final static int OPC_HEART_BEAT_SETTING_GET = 0x42;
		public final static int OPC_HEART_BEAT_SETTING_STS = 0x43;
		public final static int OPC_SEN_SETTING_SET = 0x44;
		public final static int OPC_SEN_SETTING_SET_UA = 0x45;
		public final static int OPC_SEN_SETTING_GET = 0x46;
		public final static int OPC_SEN_SETTING_STS = 0x47;
		public final static int OPC_IRC_SETTING_SET = 0x48;
		public final static int OPC_IRC_SETTING_SET_UA = 0x49;
		public final static int OPC_IRC_SETTING_GET = 0x4A;
		public final static int OPC_IRC_SETTING_STS = 0x4B;
		public final static int OPC_LAMP_SETTING_SET = 0x4C;
		public final static int OPC_LAMP_SETTING_SET_UA = 0x4D;
		public final static int OPC_LAMP_SETTING_GET = 0x4E;
		public final static int OPC_LAMP_SETTING_STS = 0x4F;
		/**
		 * Blink and breath are single codes with no _UA, GET or STS partners, and canDebug accepts
		 * both.
		 */
		public final static int OPC_BLINK_SET = 0x50;
		public final static int OPC_BREATH_SET = 0x51;
		public final static int OPC_ALS_SETTING_SET = 0x52;
		public final static int OPC_ALS_SETTING_SET_UA = 0x53;
		public final static int OPC_ALS_SETTING_GET = 0x54;
		public final static int OPC_ALS_SETTING_STS = 0x55;
		public final static int OPC_PANEL_SETTING_SET = 0x56;
		public final static int OPC_PANEL_SETTING_SET_UA = 0x57;
		public final static int OPC_PANEL_SETTING_GET = 0x58;
		public final static int OPC_PANEL_SETTING_STS = 0x59;
		public final static int OPC_REPORT_SETTING_SET = 0x5A;
		public final static int OPC_REPORT_SETTING_SET_UA = 0x5B;
		public final static int OPC_REPORT_SETTING_GET = 0x5C;
		public final static int OPC_REPORT_SETTING_STS = 0x5D;
		public final static int OPC_DTU_SETTING_SET = 0x5E;
		public final static int OPC_DTU_SETTING_SET_UA = 0x5F;
		public final static int OPC_DTU_SETTING_GET = 0x60;
		public final static int OPC_DTU_SETTING_STS = 0x61;

        // opCodes that accept the no-debug bit
        public static boolean canDebug(int opCode) {
            // Returns true only for the listed set-style codes, in both plain and _UA form, so
            // noDebug gives the same result whether or not noAnswer ran first: 0x38 and 0x39 both
            // qualify. GET and STS codes, beacon and heartbeat codes, and set codes that are not
            // listed, such as OPC_RESTART_SET, fall to default. A value that already carries 0x80
            // matches no case. Java rejects two cases with the same constant value, so listing a
            // new opcode that shares its value with an opcode already listed fails to compile.
            switch (opCode) {
                case OPCode.OPC_SCAN_DEV_SET:
                case OPCode.OPC_QUIT_SCAN_SET:
                case OPCode.OPC_RESET_KEEP_SET:
                case OPCode.OPC_USER_CFG_SET:
                case OPCode.OPC_USER_CFG_SET_UA:
                case OPCode.OPC_BYTES_SET:
                case OPCode.OPC_BYTES_SET_UA:
                case OPCode.OPC_BITS_SET:
                case OPCode.OPC_BITS_SET_UA:
                case OPCode.OPC_RF_SETTING_SET:
                case OPCode.OPC_RF_SETTING_SET_UA:
                case OPCode.OPC_NWK_SETTING_SET:
                case OPCode.OPC_NWK_SETTING_SET_UA:
                case OPCode.OPC_SUBSCRIBE_SET:
                case OPCode.OPC_SUBSCRIBE_SET_UA:
                case OPCode.OPC_HEART_BEAT_SETTING_SET:
                case OPCode.OPC_HEART_BEAT_SETTING_SET_UA:
                case OPCode.OPC_SEN_SETTING_SET:
                case OPCode.OPC_SEN_SETTING_SET_UA:
                case OPCode.OPC_IRC_SETTING_SET:
                case OPCode.OPC_IRC_SETTING_SET_UA:
                case OPCode.OPC_LAMP_SETTING_SET:
                case OPCode.OPC_LAMP_SETTING_SET_UA:
                case OPCode.OPC_BLINK_SET:
                case OPCode.OPC_BREATH_SET:
                case OPCode.OPC_ALS_SETTING_SET:
                case OPCode.OPC_ALS_SETTING_SET_UA:
                case OPCode.OPC_PANEL_SETTING_SET:
                case OPCode.OPC_PANEL_SETTING_SET_UA:
                case OPCode.OPC_REPORT_SETTING_SET:
                case OPCode.OPC_REPORT_SETTING_SET_UA:
                case OPCode.OPC_DTU_SETTING_SET:
                case OPCode.OPC_DTU_SETTING_SET_UA:
                    return true;
                default:
                    return false;
            }
        }
	}
	
	/**
	 * Rf setting class
	 */
	public static class RF_SETTING_DPID {
		/**
		 * ID 0 carries the family's *_SETTING name and the items follow from 1. The network,
		 * heartbeat, sensor, IRC, PWM, ALS, panel and DTU groups also start at 0 with such a name.
		 * Channel n (1–3) has ID n + 1, e.g. channel 3 → 4.
		 */
		public final static int DPID_RF_SETTING = 0;
		public final static int DPID_RF_TXPWR = 1;
		public final static int DPID_RF_CHNL_1 = 2;
		public final static int DPID_RF_CHNL_2 = 3;
		public final static int DPID_RF_CHNL_3 = 4;
		public final static int DPID_RF_CHNL_RXE = 5;
		public final static int DPID_RF_CHNL_HF_PERIOD = 6;
	}
	
	/**
	 * Network setting class.
	 */
	public static class NWK_SETTING_DPID {
		/**
		 * The network IDs run without gaps from 0 to 9.
		 */
		public final static int DPID_NWK_SETTING = 0;
		public final static int DPID_UNICAST_ADDR = 1;
		public final static int DPID_GROUP_ADDR = 2;
		public final static int DPID_NWK_ID = 3;
		public final static int DPID_PASSWORD = 4;
		public final static int DPID_NODE_TYPE = 5;
		public final static int DPID_NWK_TTL = 6;
		public final static int DPID_GRP_TTL = 7;
		public final static int DPID_TX_TIMES = 8;
		public final static int DPID_SLOT_SIZE = 9;
	}
	
	/**
	 * Heart beat setting class.
	 */
	public static class HB_SETTING_DPID {
		public final static int DPID_HB_SETTING = 0;
		public final static int DPID_HB_ON_OFF = 1;
		public final static int DPID_HB_INTERVAL = 2;
	}
	
	/**
	 * Sensor setting class.
	 */
	public static class SEN_SETTING_DPID {
		/**
		 * The IDs jump from 4 to 0x11. The radar items reuse values that LAMP_SETTING_DPID also
		 * uses (0x11, 0x13 and 0x18), so a bare number does not tell which of the two classes it
		 * came from.
		 */
		public final static int DPID_SEN_SETTING = 0;
		public final static int DPID_SEN_ON_OFF = 1;
		public final static int DPID_SYNC_EN = 2;
		public final static int DPID_SYNC_PERIOD = 3;
		public final static int DPID_SEN_STATUS = 4;
		public final static int DPID_RADAR_DLY_TIME = 0x11;
		public final static int DPID_RADAR_THR_LVL = 0x13;
        public final static int DPID_RADAR_NUMBERING_ON_OFF = 0x18;
	}
	
	/**
	 * IRC setting class.
	 */
	public static class IRC_SETTING_DPID {
		public final static int DPID_IRC_SETTING = 0;
		public final static int DPID_IRC_ON_OFF = 1;
		public final static int DPID_IRC_KEYVAL = 2;
	}
	
	/**
	 * Lamp setting class.
	 */
	public static class LAMP_SETTING_DPID {
		/**
		 * Lamp, dimming, neighbour and scene IDs occupy ranges that do not overlap one another
		 * (0x10–0x1f plus 0x40, 0x20–0x24, 0x30–0x35 and 0x50–0x6f), unlike the groups that start
		 * at 0.
		 */
		public final static int DPID_LAMP_SETTING = 0x10;
		public final static int DPID_SCENE_NO = 0x11;
		public final static int DPID_CTRL_MODE = 0x12;
		public final static int DPID_HIBRT = 0x13;
		public final static int DPID_LOBRT = 0x14;
		public final static int DPID_CCT = 0x15;
		public final static int DPID_DLY_MODE = 0x16;
		public final static int DPID_DLY_TIME_I = 0x17;
		public final static int DPID_DLY_TIME_II = 0x18;
		public final static int DPID_ALS_CTL_MODE = 0x19;
		public final static int DPID_SCN_WRITE_BACK = 0x1a;
		public final static int DPID_SCN_READ_OUT = 0x1b;
		public final static int DPID_BLINK = 0x1c;
		public final static int DPID_BREATH = 0x1d;
		public final static int DPID_POWER_ON_MODE = 0x1e;
		public final static int DPID_SAFE_MODE = 0x1f;
		public final static int DPID_CURRENT_BRT_CCT = 0x40;
	}

    /**
     * Lamp dimming setting.
     */
    public static class DIM_SETTING_DPID {
        /**
         * 0x20 carries the dimming block's name and 0x21–0x24 its items; the range starts right
         * after the lamp range, which ends at 0x1f.
         */
        public final static int DPID_DIM_SETTING = 0x20;
        public final static int DPID_BRT_RT = 0x21;
        public final static int DPID_BRT_FT = 0x22;
        public final static int DPID_CCT_RT = 0x23;
        public final static int DPID_CCT_FT = 0x24;
    }

    /**
	 * Neighborhood group address class.
	 */
	public static class NBR_GRP_DPID {
		/**
		 * These IDs occupy 0x30–0x35, so by value alone they are distinct from the lamp, dimming
		 * and scene IDs.
		 */
		public final static int DPID_NBR_LIST = 0x30;
		public final static int DPID_ADD_INTO_NBR_LIST = 0x31;
		public final static int DPID_DEL_FROM_NBR_LIST = 0x32;
		public final static int DPID_CLEAR_NBR_LIST = 0x33;
		public final static int DPID_NBR_ON_OFF = 0x34;
		public final static int DPID_NBR_LIST_LEN = 0x35;
	}
	
	/**
	 * Subscription setting.
	 */
	public static class SUB_SETTING_DPID {
		/**
		 * Subscription list n (1–3) has ID n. The subscribe, unsubscribe and unsubscribe-all
		 * actions follow at 6 to 8.
		 */
		public final static int DPID_SUBSCRIBE_LIST = 0;
		public final static int DPID_SUBSCRIBE_LIST_1 = 1;
		public final static int DPID_SUBSCRIBE_LIST_2 = 2;
		public final static int DPID_SUBSCRIBE_LIST_3 = 3;
		public final static int DPID_SUB_LIST_ON_OFF = 4;
		public final static int DPID_SUB_LIST_LEN = 5;
		public final static int DPID_SUBSCRIBE = 6;
		public final static int DPID_UNSUBSCRIBE = 7;
		public final static int DPID_UNSUBSCRIBE_ALL = 8;
	}
	
	/**
	 * PWM setting class.
	 */
	public static class PWM_SETTING_DPID {
		/**
		 * DPID_PWM_REPORT sits at 240, far from the items 1 and 2. REPORT_SETTING_DPID has a
		 * separate DPID_PWM_RPT at 8.
		 */
		public final static int DPID_PWM_SETTING = 0;
		public final static int DPID_PWM_FREQ = 1;
		public final static int DPID_PWM_MODE = 2;
		public final static int DPID_PWM_REPORT = 240;
	}
	
	/**
	 * Report setting.
	 */
	public static class REPORT_SETTING_DPID {
		/**
		 * The values are not contiguous: 1 and 12 to 47 are not assigned here, so code that walks
		 * report IDs must use these named constants rather than a numeric range.
		 */
		public final static int DPID_BEACON_RPT = 0;
		public final static int DPID_USE_INFO_RPT = 2;
		public final static int DPID_RF_RPT = 3;
		public final static int DPID_NWK_RPT = 4;
		public final static int DPID_SUB_RPT = 5;
		public final static int DPID_SEN_RPT = 6;
		public final static int DPID_ALS_RPT = 7;
		public final static int DPID_PWM_RPT = 8;
		public final static int DPID_NBR_RPT = 9;
		public final static int DPID_DIM_RPT = 10;
        public final static int DPID_LAMP_RPT = 11;
        public final static int DPID_PANEL_RPT = 48;
	}
	
	/**
	 * ALS setting class.
	 */
	public static class ALS_SETTING_DPID {
		/**
		 * DPID_ALS_STATUS at 16 stands apart from the items 0 to 6.
		 */
		public final static int DPID_ALS_SETTING = 0;
		public final static int DPID_ALS_TARG_LUX = 1;
		public final static int DPID_ALS_SYNC_PERIOD = 2;
		public final static int DPID_ALS_SYNC_EN = 3;
		public final static int DPID_ALS_PUB_ADDR = 4;
		public final static int DPID_ALS_MAX_FAC = 5;
		public final static int DPID_ALS_MIN_FAC = 6;
		public final static int DPID_ALS_STATUS = 16;
	}
	
	/**
	 * Panel setting class.
	 */
	public static class PANEL_SETTING_DPID {
		/**
		 * Button n (0–7) has message ID 16 + n, e.g. button 5 → 21.
		 */
		public final static int DPID_PANEL_SETTING = 0;
		public final static int DPID_PANEL_MSG_MODE = 1;
		public final static int DPID_PANEL_CTL_MODE = 2;
		public final static int DPID_PANEL_PUB_ADDR = 3;
		public final static int DPID_PANEL_SCN_NO = 4;
		public final static int DPID_PANEL_FN_BTN = 5;
		public final static int DPID_PANEL_BTN_MSG_0 = 16;
		public final static int DPID_PANEL_BTN_MSG_1 = 17;
		public final static int DPID_PANEL_BTN_MSG_2 = 18;
		public final static int DPID_PANEL_BTN_MSG_3 = 19;
		public final static int DPID_PANEL_BTN_MSG_4 = 20;
		public final static int DPID_PANEL_BTN_MSG_5 = 21;
		public final static int DPID_PANEL_BTN_MSG_6 = 22;
		public final static int DPID_PANEL_BTN_MSG_7 = 23;
	}
	
	
	/**
	 * Scene setting.
	 */
	public static class SCENE_SETTING_DPID {
		/**
		 * Scene n (0–31) has ID 0x50 + n, e.g. scene 10 → 0x5a and scene 31 → 0x6f.
		 */
		public final static int DPID_SCENE_SETTING_0 = 0x50;
		public final static int DPID_SCENE_SETTING_1 = 0x51;
		public final static int DPID_SCENE_SETTING_2 = 0x52;
		public final static int DPID_SCENE_SETTING_3 = 0x53;
		public final static int DPID_SCENE_SETTING_4 = 0x54;
		public final static int DPID_SCENE_SETTING_5 = 0x55;
		public final static int DPID_SCENE_SETTING_6 = 0x56;
		public final static int DPID_SCENE_SETTING_7 = 0x57;
		public final static int DPID_SCENE_SETTING_8 = 0x58;
		public final static int DPID_SCENE_SETTING_9 = 0x59;
		public final static int DPID_SCENE_SETTING_10 = 0x5a;
		public final static int DPID_SCENE_SETTING_11 = 0x5b;
		public final static int DPID_SCENE_SETTING_12 = 0x5c;
		public final static int DPID_SCENE_SETTING_13 = 0x5d;
		public final static int DPID_SCENE_SETTING_14 = 0x5e;
		public final static int DPID_SCENE_SETTING_15 = 0x5f;
		public final static int DPID_SCENE_SETTING_16 = 0x60;
		public final static int DPID_SCENE_SETTING_17 = 0x61;
		public final static int DPID_SCENE_SETTING_18 = 0x62;
		public final static int DPID_SCENE_SETTING_19 = 0x63;
		public final static int DPID_SCENE_SETTING_20 = 0x64;
		public final static int DPID_SCENE_SETTING_21 = 0x65;
		public final static int DPID_SCENE_SETTING_22 = 0x66;
		public final static int DPID_SCENE_SETTING_23 = 0x67;
		public final static int DPID_SCENE_SETTING_24 = 0x68;
		public final static int DPID_SCENE_SETTING_25 = 0x69;
		public final static int DPID_SCENE_SETTING_26 = 0x6a;
		public final static int DPID_SCENE_SETTING_27 = 0x6b;
		public final static int DPID_SCENE_SETTING_28 = 0x6c;
		public final static int DPID_SCENE_SETTING_29 = 0x6d;
		public final static int DPID_SCENE_SETTING_30 = 0x6e;
		public final static int DPID_SCENE_SETTING_31 = 0x6f;
	}
	
	/**
	 * Dimming curve setting class.
	 */
	public static class DIMMING_CURVE_SETTING_DPID {
		public final static int DPID_DIMMING_CURVE = 8;
	}
	
	/**
	 * DTU setting class.
	 */
	public static class DTU_SETTING_DPID {
		/**
		 * Only the ends of the two ranges are named. Message k (1–16) sits at 15 + k, e.g. message
		 * 5 → 20, and preset n (0–31) sits at 32 + n, e.g. preset 10 → 42. The message range ends
		 * at 31 and the preset range starts at 32, so they meet without overlapping.
		 */
		public final static int DPID_DTU_SETTING = 0;
		public final static int DPID_BAUD_RATE = 1;
		public final static int DPID_DEVICE_MODEL = 2;
		public final static int DPID_DEVICE_ID = 3;
		public final static int DPID_DTU_PUB_ADDR = 4;
		public final static int DPID_DTU_SERIAL = 8;
		public final static int DPID_MESSAGE_1 = 16;
		public final static int DPID_MESSAGE_16 = 31;
		public final static int DPID_PRESET_0 = 32;
		public final static int DPID_PRESET_31 = 63;
		public final static int DPID_SEND_ID_MESSAGE = 64;
		public final static int DPID_SEND_MESSAGE = 254;
	}
	
	public static class BEACON_DPID {
		public final static int DPID_BEACON_LAMP = 1;
		public final static int DPID_BEACON_PANEL = 3;
	}
	
	public static class RESET_DPID {
		public final static int DPID_RESET_OTA = 1;
	}

	/**
	 * Get the current opcode.
	 * @return opcode
	 */
	int getOpCode();
}
