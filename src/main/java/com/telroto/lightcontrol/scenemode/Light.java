/*
 * Immutable value object whose area, group, number and device id are set once in the constructor
 * and read back through getters. The values are neither checked nor changed.
 */
package com.telroto.lightcontrol.scenemode;

/**
 * A lamp as listed by toolbox/light_set_number/LightAdapter: area, group ("array"), number and
 * device id.
 */
public class Light {
    private final int area;
    private final int array;
    private final int number;
    private final String deviceID;

    public Light(int area, int array, int number, String deviceID) {
        this.area = area;
        this.array = array;
        this.number = number;
        this.deviceID = deviceID;
    }

    public int getArea() {
        return area;
    }

    public int getArray() {
        return array;
    }

    public int getNumber() {
        return number;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
