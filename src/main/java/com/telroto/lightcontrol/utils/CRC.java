/*
 * Turns names into 16-bit addresses and converts between bytes and space-separated hex text.
 * getNameAddress takes "12 AB"-style hex pairs as they are, uses decimal numbers up to 65535
 * directly, and hashes anything else with cutDownCRC. checksum computes a one's complement sum
 * over a length-prefixed frame.
 */
package com.telroto.lightcontrol.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CRC {

    static Pattern hexDigitPattern = Pattern.compile("^([0-9a-fA-F]{2}\\s+[0-9a-fA-F]{2})$");
    static Pattern decDigitPattern = Pattern.compile("^(\\d{1,5})$");

    public static int cutDownCRC(final String parameter) {
        /*set cyclic redundancy check (CRC) initialization*/
        int CRC = 0xffff;
        int LSB = 0;

        if (!parameter.isEmpty()) {
            /*fetch numeric value of input-string*/
            final byte val[] = parameter.getBytes();

            /*perform 'CRC' on whole string*/
            for (final byte v : val) {
                CRC = ((CRC ^ (0xff & v)) & 0xffff);
                for (int j = 0; j < 8; j++) {
                    LSB = (CRC & 0x0001);
                    // The mask clears bit 15 after the right shift, so the value stays within 16
                    // bits.
                    CRC = ((CRC >> 1) & 0x7fff);

                    if (LSB == 1) {
                        CRC = ((CRC ^ 0xA001) & 0xffff);
                    }
                }
            }
        }
        return CRC;
    }

    public static boolean isHexAddress(String parameter) {
        Matcher matcher = hexDigitPattern.matcher(parameter);
        // The anchors make find require the whole string to be exactly two hex pairs separated by
        // whitespace.
        return matcher.find();
    }

    public static boolean isDecAddress(String parameter) {
        Matcher matcher = decDigitPattern.matcher(parameter);
        return matcher.find();
    }

    public static boolean isAddress(String parameter) {
        return isHexAddress(parameter) || isDecAddress(parameter);
    }

    public static int getNameAddress(String parameter) {
        if (parameter == null || parameter.isEmpty()) {
            return 0xffff;
        }
        if(isHexAddress(parameter)) {
            parameter = parameter.replaceAll("\\s", "");
            return Integer.parseInt(parameter, 16);
        } else if(isDecAddress(parameter)) {
            int addr = Integer.parseInt(parameter);
            // The pattern allows up to 99999, so values from 65536 to 99999 are too big for 16
            // bits and get hashed, for example "70000". "123456" fails the pattern and is hashed
            // in the else branch.
            if (addr > 0xffff) {
                addr = cutDownCRC(parameter);
            }
            return addr;
        } else {
            return cutDownCRC(parameter);
        }
    }

    /**
     * Calculate the one's complement checksum over paramBuf[2...(3+paramBuf[3])].
     * paramBuf[0] and paramBuf[1] are not included.
     *
     * @param paramBuf byte array
     * @return checksum
     */
    public static byte checksum(final byte[] paramBuf) {
        int sum = 0;
        for (int i = 2; i < (4 + (paramBuf[3] & 0xff)); i++) {
            sum += paramBuf[i] & 0xff;
        }
        // The first fold adds the carry back into the low byte and the second catches a carry from
        // that: 0x1FF becomes 0x100, then 0x01. With bytes 01 02 AA BB from index 2 and
        // paramBuf[3] equal to 2, the sum is 0x168, which folds to 0x69 and returns 0x96.
        sum = (sum & 0xff) + (sum >> 8);
        sum = (sum & 0xff) + (sum >> 8);
        return (byte)~sum;
    }

    public static byte[] getBytes(String text) {
        String[] words = text.split("\\s");
        byte[] bytes = new byte[words.length];
        for(int i = 0; i < words.length; i++) {
            bytes[i] = (byte)Integer.parseInt(words[i], 16);
        }
        return bytes;
    }

    public static String getBufferText(byte[] buffer) {
        return getBufferText(buffer, 0, buffer.length);
    }

    public static String getBufferText(byte[] buffer, int start, int end) {
        StringBuilder sb = new StringBuilder(Math.max(0, 3 * end - 1));
        for (int i = start; i < end; i++) {
            if (i > start) sb.append(' ');
            // %02X on a byte prints it unsigned, so -1 gives "FF".
            sb.append(String.format("%02X", buffer[i]));
        }
        return sb.toString();
    }

    public static String getAddressString(int crc) {
        // Writes the high byte first, so 0x12AB gives "12 AB", which getNameAddress parses back to
        // 0x12AB.
        return String.format("%02X %02X", (crc & 0xff00) >> 8, (crc & 0x00ff));
    }
}
