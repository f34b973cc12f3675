/*
 * Defines command objects by their numeric code and lists the device codes that CommandReader
 * reads from frame byte 2.
 */
package com.telroto.lightcontrol.command;

public interface ICommand {
    /**
     * Each request code is even and its reply is the next odd value, so GET_VER 0x02 is answered
     * by 0x03. CommandReader filters duplicates only for RECV, 0x12.
     */
    static class DeviceCommandCode{
        public static final int  UART_CMD_CODE_HEART = 0x00;
        public static final int UART_CMD_CODE_HEART_REP = 0x01;
        public static final int  UART_CMD_CODE_GET_VER = 0x02;
        public static final int  UART_CMD_CODE_GET_VER_REP = 0x03;
        public static final int  UART_CMD_CODE_GET_UID = 0x04;
        public static final int  UART_CMD_CODE_GET_UID_REP = 0x05;
        public static final int  UART_CMD_CODE_GET_RF = 0x06;
        public static final int  UART_CMD_CODE_GET_RF_REP = 0x07;
        public static final int  UART_CMD_CODE_SET_RF = 0x08;
        public static final int  UART_CMD_CODE_SET_RF_REP = 0x09;
        public static final int  UART_CMD_CODE_GET_NWK = 0x0A;
        public static final int  UART_CMD_CODE_GET_NWK_REP = 0x0B;
        public static final int  UART_CMD_CODE_SET_NWK = 0x0C;
        public static final int  UART_CMD_CODE_SET_NWK_REP = 0x0D;
        public static final int  UART_CMD_CODE_SEND = 0x10;
        public static final int  UART_CMD_CODE_SEND_REP = 0x11;
        public static final int  UART_CMD_CODE_RECV = 0x12;
        public static final int  UART_CMD_CODE_RECV_REP = 0x13;
        public static final int  UART_CMD_CODE_ERROR = 0xFF;

    }
    /**
     * Returns this command's code, for example one of the DeviceCommandCode values.
     */
    int getCommand();
}
