/*
 * Network view of a lamp, at the top of the hierarchy, holding groups by group address. Its
 * defaults report group and node addresses of 0xffff, which ILampDefaults reads as a network. A
 * network has no parent group and is its own network.
 */
package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.LampManager;

import java.util.Collection;

public interface ILampNetwork extends ILamp {

    public Collection<ILampGroup> getLampGroups();

    public ILampGroup getLampGroup(int address);

    public void addLampGroup(ILampGroup group);

    //////////////////////////////////////////////////////////////////////////
    //
    // default methods
    //
    //////////////////////////////////////////////////////////////////////////

    @Override
    public default ILamp getGroup() {
        // Networks have no parent group, so callers following getGroup on a network get null.
        return null;
    }

    @Override
    public default int getGroupAddress() {
        return 0xffff;
    }

    @Override
    public default int getNodeAddress() {
        return 0xffff;
    }

    @Override
    public default ILampNetwork getNetwork() {
        return this;
    }

    @Override
    public default int getNetworkAddress() {
        return getAddress();
    }

    @Override
    public default String getNetworkName() {
        return getName();
    }

    @Override
    public default String getAddressName() {
        return LampManager.formatNetwork(getAddress());
    }

    @Override
    public default String getAddressString() {
        return Integer.toString(getAddress());
    }

    @Override
    public default boolean isNetwork() {
        return true;
    }

    public default ILamp getLamp(int group, int node) {
        // Returns null when the group holds no lamp at that node. With LampNetwork, a missing
        // group is created rather than causing a failure.
        return getLampGroup(group).getLamp(node);
    }

    public default void addLamp(ILamp lamp) {
        // The lamp is filed under the group matching its own group address.
        getLampGroup(lamp.getGroupAddress()).addLamp(lamp);
    }

}
