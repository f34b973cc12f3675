/*
 * Serial configuration contract with defaults of 115200 baud, 8 data bits, no parity and 1 stop
 * bit, which implementations may override.
 */
package com.telroto.lightcontrol.device.serial;

import com.telroto.lightcontrol.device.IDeviceConfig;

public interface ISerialDeviceConfig extends IDeviceConfig {
    /**
     * Each parity pairs a letter with the integer that SerialPortDevice passes to SerialPort.
     */
    public enum Parity {
        NONE('N', 0),
        ODD('O', 1),
        EVEN('E', 2),
        MARK('M', 3),
        SPACE('S', 4);

        char parity;
        int intValue;

        public char getParity() {
            return parity;
        }

        public int getIntValue() {
            return intValue;
        }

        Parity(char parity, int intValue) {
            this.parity = parity;
            this.intValue = intValue;
        }

        /**
         * Matches the letter exactly: 'E' gives EVEN (2), while any unmatched character, including
         * lowercase 'e', falls back to NONE.
         */
        public static Parity fromChar(char parity) {
            for (Parity p : values()) {
                if (p.parity == parity) {
                    return p;
                }
            }
            return NONE;
        }
    }

    default Parity getParity() {
        return Parity.NONE;
    }

    default int getBaudRate() {
        return 115200;
    }

    default int getDataBits() {
        return 8;
    }

    default int getStopBits() {
        return 1;
    }

}
