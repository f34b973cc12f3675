/*
 * Stores a string field as bytes through CRC.getBytes and reads it back as lowercase two-digit hex
 * pairs separated by spaces.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.utils.CRC;

public class StringBytesValueSetter implements ValueSetter<String> {
	@Override
	public void setValue(Object target, String name, String value) {
		byte[] bytes = CRC.getBytes(value);
		LampManager.setFieldValue(target, name, bytes);
	}

	@Override
	public String getValue(Object target, String name) {
		byte[] bytes = (byte[])LampManager.getFieldValue(target, name);
		int length = bytes.length;
		// Capacity is three characters per byte minus the last separator, floored at 0 for an
		// empty array; for example bytes 0x0A and 0xFF become "0a ff", which is 5 characters.
		StringBuilder builder = new StringBuilder(Math.max(0, length * 3 - 1));
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				builder.append(' ');
			}
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() < 2) {
				builder.append('0');
			}
			builder.append(hex);
		}
		return builder.toString();
	}
}
