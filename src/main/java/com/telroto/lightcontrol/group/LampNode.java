/*
 * Models one lamp node. It pairs an entity Lamp with the group it sits in, and builds its display
 * name from that group's display name and its own address. The group starts as defaultGroup and
 * can be replaced with setGroup. Every other address and name query is handed to the static
 * helpers in ILampDefaults, with this node passed as the argument.
 */
package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.Lamp;

public class LampNode extends AbstractLamp implements ILampNode {
    /**
     * Entity kept for callers; no method here reads it except getLamp.
     */
    Lamp lamp;
    /**
     * Starts at the shared defaultGroup, so getDisplayName works before setGroup is ever called.
     */
    ILamp group = defaultGroup;

    public Lamp getLamp() {
        return lamp;
    }

    public void setLamp(Lamp lamp) {
        this.lamp = lamp;
    }

    public LampNode(int v) {
        super(v);
    }

    @Override
    public void setGroup(ILamp group) {
        this.group = group;
    }

    @Override
    public ILamp getGroup() {
        return this.group;
    }

    @Override
    public String getDisplayName() {
        // Needs a non-null group: after setGroup(null) this call throws NullPointerException.
        return LampManager.formatNode(getGroup().getDisplayName(), getAddress());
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
        return ILampDefaults.defaultIsGroup(this);
    }

    @Override
    public boolean isNetwork() {
        return ILampDefaults.defaultIsNetwork(this);
    }
}
