/*
 * Config contract: parse from a string, report whether that worked, and render back as text.
 */
package com.telroto.lightcontrol.device;

public interface IDeviceConfig {
    boolean fromString(String s);
    String toString();
}
