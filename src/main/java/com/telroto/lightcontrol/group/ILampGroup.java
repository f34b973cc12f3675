/*
 * Group view of a lamp: it holds lamps by node address and belongs to a network. Its defaults give
 * node address 0xffff and make the group address its own address, which ILampDefaults reads as a
 * group. It uses "#" as its name prefix.
 */
package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.LampManager;

import java.util.Collection;

public interface ILampGroup extends ILamp {
    public static final String PREFIX = "#";

    public ILampNetwork getNetwork();

    public void setNetwork(ILampNetwork network);

    public Collection<ILamp> getLamps();

    public void addLamp(ILamp lamp);

    public ILamp getLampByName(String name);

    public ILamp getLamp(int address);

    /**
     * Shared network at address -1; defaultIsDefaultNetwork compares against it by reference.
     */
    public ILampNetwork defaultNetwork = new LampNetwork(-1);

    //////////////////////////////////////////////////////////////////////////
    //
    // default methods
    //
    //////////////////////////////////////////////////////////////////////////

    @Override
    public default int getNodeAddress() {
        return 0xffff;
    }

    @Override
    public default int getGroupAddress() {
        return getAddress();
    }

    @Override
    public default String getGroupName() {
        return getName();
    }

    @Override
    public default String getAddressName() {
        return LampManager.formatGroup(getAddress());
    }

    @Override
    public default ILamp getGroup() {
        // A group is its own group, so group address and network lookups in ILampDefaults resolve
        // through this object.
        return this;
    }

    @Override
    public default int getType() {
        return TYPE_GROUP;
    }

    @Override
    public default String getPrefix() {
        return PREFIX;
    }

    @Override
    public default boolean isGroup() {
        return true;
    }

}
