/*
 * Concrete network that keeps its groups in a hash map keyed by group address. A missing group is
 * created on lookup through a factory, by default a plain LampGroup. Each created group is linked
 * back to this network before it is stored, so the group's network address and name resolve here.
 * Network-specific addresses and names come from ILampNetwork defaults, shared behaviour is
 * forwarded to ILampDefaults, and getName and getAddress come from the superclass.
 */
package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.command.LampAddress;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LampNetwork extends AbstractLamp implements ILampNetwork {

    final Map<Integer, ILampGroup> mapLampGroup = new HashMap<>();
    /**
     * Fixed at construction; the one-argument constructor supplies a LampGroup builder.
     */
    final ILampGroupFactory groupFactory;

    public LampNetwork(int address) {
        super(address);
        groupFactory = (address1) -> {
            return new LampGroup(address1);
        };
    }

    public LampNetwork(int address, ILampGroupFactory groupFactory) {
        super(address);
        this.groupFactory = groupFactory;
    }

    @Override
    public ILampGroup getLampGroup(int address) {
        // Never returns null: an unknown address creates a group, and storing it makes later calls
        // return the same instance.
        if (mapLampGroup.containsKey(address)) {
            return mapLampGroup.get(address);
        } else {
            ILampGroup g = groupFactory.createLampGroup(address);
            g.setNetwork(this);
            mapLampGroup.put(address, g);
            return g;
        }
    }

    @Override
    public void addLampGroup(ILampGroup group) {
        // Stored under the group's own group address, replacing any group already there. Unlike
        // getLampGroup, this does not set the group's network.
        mapLampGroup.put(group.getGroupAddress(), group);
    }

    @Override
    public Collection<ILampGroup> getLampGroups() {
        // Live view of the map's values.
        return mapLampGroup.values();
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // methods delegating to the shared default implementations
    //
    //////////////////////////////////////////////////////////////////////////

    @Override
    public int compareTo(ILamp o) {
        return ILampDefaults.defaultCompareTo(this, o);
    }

    @Override
    public String getDisplayName() {
        return ILampDefaults.defaultGetDisplayName(this);
    }

    @Override
    public String getFullName() {
        return ILampDefaults.defaultGetFullName(this);
    }

    @Override
    public String getGroupName() {
        return ILampDefaults.defaultGetGroupName(this);
    }

    @Override
    public String getHexAddressString() {
        return ILampDefaults.defaultGetHexAddressString(this);
    }

    @Override
    public LampAddress getLampAddress() {
        return ILampDefaults.defaultGetLampAddress(this);
    }

    @Override
    public String getNodeName() {
        return ILampDefaults.defaultGetNodeName(this);
    }

    @Override
    public String getPrefix() {
        // defaultGetPrefix returns "", so networks have no prefix and getStringWithoutPrefix
        // returns its input unchanged.
        return ILampDefaults.defaultGetPrefix(this);
    }

    @Override
    public String getPrefixedName() {
        return ILampDefaults.defaultGetPrefixedName(this);
    }

    @Override
    public int getRawAddress() {
        return ILampDefaults.defaultGetRawAddress(this);
    }

    @Override
    public String getRemoteName() {
        return ILampDefaults.defaultGetRemoteName(this);
    }

    @Override
    public String getSimpleString() {
        return ILampDefaults.defaultGetSimpleString(this);
    }

    @Override
    public String getStringWithoutPrefix(String value) {
        return ILampDefaults.defaultGetStringWithoutPrefix(this, value);
    }

    @Override
    public int getType() {
        // ILampNetwork gives group address 0xffff, so isNetwork holds and this yields
        // TYPE_NETWORK.
        return ILampDefaults.defaultGetType(this);
    }

    @Override
    public boolean isDefaultGroup() {
        // getGroup is null for a network, so this is false.
        return ILampDefaults.defaultIsDefaultGroup(this);
    }

    @Override
    public boolean isDefaultNetwork() {
        return ILampDefaults.defaultIsDefaultNetwork(this);
    }

    @Override
    public boolean isGroup() {
        return ILampDefaults.defaultIsGroup(this);
    }

    @Override
    public boolean isValidName() {
        return ILampDefaults.defaultIsValidName(this);
    }

    @Override
    public boolean sameAs(ILamp other) {
        return ILampDefaults.defaultSameAs(this, other);
    }
}
