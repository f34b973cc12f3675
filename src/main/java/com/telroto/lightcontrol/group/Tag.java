/*
 * Represents a tag address as a lamp address object, so TagManager can store it alongside the
 * other address kinds. It adds no state of its own. Every address, group, network and name query
 * goes to the static helpers in ILampDefaults with this tag as the argument.
 */
package com.telroto.lightcontrol.group;

public class Tag extends AbstractLamp implements ITag {
    /**
     * The constructor is protected, so only this package and subclasses can build tags, as
     * TagManager.create does.
     */
    protected Tag(int a) {
        super(a);
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // methods delegating to the shared default implementations
    //
    //////////////////////////////////////////////////////////////////////////

    @Override
    public String getAddressName() {
        return ILampDefaults.defaultGetAddressName(this);
    }

    @Override
    public String getAddressString() {
        return ILampDefaults.defaultGetAddressString(this);
    }

    @Override
    public ILamp getGroup() {
        // A tag belongs to no group of its own, so this is ILamp.defaultGroup.
        return ILampDefaults.defaultGetGroup(this);
    }

    @Override
    public int getGroupAddress() {
        return ILampDefaults.defaultGetGroupAddress(this);
    }

    @Override
    public String getGroupName() {
        return ILampDefaults.defaultGetGroupName(this);
    }

    @Override
    public ILampNetwork getNetwork() {
        return ILampDefaults.defaultGetNetwork(this);
    }

    @Override
    public int getNetworkAddress() {
        return ILampDefaults.defaultGetNetworkAddress(this);
    }

    @Override
    public String getNetworkName() {
        return ILampDefaults.defaultGetNetworkName(this);
    }

    @Override
    public int getNodeAddress() {
        return ILampDefaults.defaultGetNodeAddress(this);
    }

    @Override
    public boolean isGroup() {
        // ILampDefaults also decides this answer, so whether a tag counts as a group is settled
        // there.
        return ILampDefaults.defaultIsGroup(this);
    }

    @Override
    public boolean isNetwork() {
        return ILampDefaults.defaultIsNetwork(this);
    }
}
