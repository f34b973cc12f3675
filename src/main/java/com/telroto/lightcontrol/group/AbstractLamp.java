package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.command.LampAddress;

/**
 * Address and name shared by the lamp classes. Type, prefix, group and network come from the
 * interface each subclass implements (a concrete method here would beat those defaults), so this
 * class declares none of them. Two lamps are equal when their type and address are.
 */
public abstract class AbstractLamp implements ILamp {

    int address;

    String name = "";

    /**
     * Only stores the address: ILamp.defaultGroup is built while the interface is initialised, so
     * nothing overridable may run here.
     */
    public AbstractLamp(int address) {
        this.address = address;
    }

    @Override
    public int getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ILamp)) {
            return false;
        }
        ILamp other = (ILamp) o;
        return getType() == other.getType() && getAddress() == other.getAddress();
    }

    @Override
    public int hashCode() {
        return getType() * 31 + getAddress();
    }

    // methods no sub-interface gives a default for, delegating to the shared implementations

    @Override
    public int compareTo(ILamp o) {
        return ILampDefaults.defaultCompareTo(this, o);
    }

    @Override
    public boolean isDefaultGroup() {
        return ILampDefaults.defaultIsDefaultGroup(this);
    }

    @Override
    public boolean isDefaultNetwork() {
        return ILampDefaults.defaultIsDefaultNetwork(this);
    }

    @Override
    public int getRawAddress() {
        return ILampDefaults.defaultGetRawAddress(this);
    }

    @Override
    public String getNodeName() {
        return ILampDefaults.defaultGetNodeName(this);
    }

    @Override
    public LampAddress getLampAddress() {
        return ILampDefaults.defaultGetLampAddress(this);
    }

    @Override
    public String getHexAddressString() {
        return ILampDefaults.defaultGetHexAddressString(this);
    }

    @Override
    public boolean isValidName() {
        return ILampDefaults.defaultIsValidName(this);
    }

    @Override
    public String getSimpleString() {
        return ILampDefaults.defaultGetSimpleString(this);
    }

    @Override
    public String getDisplayName() {
        return ILampDefaults.defaultGetDisplayName(this);
    }

    @Override
    public String getRemoteName() {
        return ILampDefaults.defaultGetRemoteName(this);
    }

    @Override
    public String getFullName() {
        return ILampDefaults.defaultGetFullName(this);
    }

    @Override
    public String getPrefixedName() {
        return ILampDefaults.defaultGetPrefixedName(this);
    }

    @Override
    public String getStringWithoutPrefix(String value) {
        return ILampDefaults.defaultGetStringWithoutPrefix(this, value);
    }

    @Override
    public boolean sameAs(ILamp other) {
        return ILampDefaults.defaultSameAs(this, other);
    }
}
