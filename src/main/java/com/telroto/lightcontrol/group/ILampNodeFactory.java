/*
 * Builds a node from its group and node addresses.
 */
package com.telroto.lightcontrol.group;

public interface ILampNodeFactory {
    public ILampNode createLampNode(int groupAddress, int nodeAddress);
}
