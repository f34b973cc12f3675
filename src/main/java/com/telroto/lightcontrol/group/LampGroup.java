/*
 * Concrete group holding its lamps in a hash map keyed by node address, plus a link to its network
 * that LampNetwork sets when it creates the group. Type, prefix, node address and group address
 * come from ILampGroup defaults. Most other ILamp behaviour is forwarded to ILampDefaults, and
 * getName and getAddress come from the superclass, which receives the address.
 */
package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.command.LampAddress;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LampGroup extends AbstractLamp implements ILampGroup {

    /**
     * Null until setNetwork is called; the network address and name are read through it.
     */
    ILampNetwork network;

    /**
     * Adding a lamp whose node address is already present replaces the earlier lamp.
     */
    final Map<Integer, ILamp> lampMap = new HashMap<>();

    public LampGroup(int address) {
        super(address);
    }

    @Override
    public void setNetwork(ILampNetwork network) {
        this.network = network;
    }

    @Override
    public ILampNetwork getNetwork() {
        return network;
    }

    @Override
    public ILamp getLamp(int address) {
        // Null for an unknown node address.
        return lampMap.containsKey(address) ? lampMap.get(address) : null;
    }

    @Override
    public void addLamp(ILamp lamp) {
        lampMap.put(lamp.getNodeAddress(), lamp);
    }

    @Override
    public Collection<ILamp> getLamps() {
        // A live view of the map's values rather than a copy, so it reflects later adds.
        return lampMap.values();
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // methods delegating to the shared default implementations
    //
    //////////////////////////////////////////////////////////////////////////

    @Override
    public int compareTo(ILamp o) {
        // Orders by type, then name, then address, as in ILampDefaults.defaultCompareTo.
        return ILampDefaults.defaultCompareTo(this, o);
    }

    @Override
    public String getAddressString() {
        return ILampDefaults.defaultGetAddressString(this);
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
    public String getHexAddressString() {
        return ILampDefaults.defaultGetHexAddressString(this);
    }

    @Override
    public LampAddress getLampAddress() {
        return ILampDefaults.defaultGetLampAddress(this);
    }

    @Override
    public ILamp getLampByName(String name) {
        return null;
    }

    @Override
    public int getNetworkAddress() {
        // Requires a network to be set, since the address is read from it.
        return ILampDefaults.defaultGetNetworkAddress(this);
    }

    @Override
    public String getNetworkName() {
        return ILampDefaults.defaultGetNetworkName(this);
    }

    @Override
    public String getNodeName() {
        return ILampDefaults.defaultGetNodeName(this);
    }

    @Override
    public String getPrefixedName() {
        return ILampDefaults.defaultGetPrefixedName(this);
    }

    @Override
    public int getRawAddress() {
        // As TYPE_GROUP, the address goes through LampAddress.getRawGroup.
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
    public boolean isDefaultGroup() {
        // True only for the ILamp.defaultGroup instance itself, since getGroup returns this.
        return ILampDefaults.defaultIsDefaultGroup(this);
    }

    @Override
    public boolean isDefaultNetwork() {
        return ILampDefaults.defaultIsDefaultNetwork(this);
    }

    @Override
    public boolean isNetwork() {
        // True only if the group's own address is 0xffff, since that is also its group address.
        return ILampDefaults.defaultIsNetwork(this);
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
