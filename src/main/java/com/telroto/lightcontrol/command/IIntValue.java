/*
 * Get and set access to a single int value.
 */
package com.telroto.lightcontrol.command;

public interface IIntValue {
    int getValue();
    void setValue(int value);
}
