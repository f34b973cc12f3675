/*
 * Builds a group for an address; LampNetwork calls it on first lookup.
 */
package com.telroto.lightcontrol.group;

public interface ILampGroupFactory {

    public ILampGroup createLampGroup(int address);
}
