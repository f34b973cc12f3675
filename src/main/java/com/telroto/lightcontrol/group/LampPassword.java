package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.command.LampAddress;

/**
 * An address-backed entry created by PasswordManager for each stored password.
 */
public class LampPassword extends AbstractLamp implements ILamp {
    public LampPassword(int v) {
        super(v);
    }

    @Override
    public int getType() {
        // Every password entry reports type 4, whatever its address.
        return 4;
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
    public String getAddressName() {
        return ILampDefaults.defaultGetAddressName(this);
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
    public ILamp getGroup() {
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
    public String getHexAddressString() {
        return ILampDefaults.defaultGetHexAddressString(this);
    }

    @Override
    public LampAddress getLampAddress() {
        return ILampDefaults.defaultGetLampAddress(this);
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
    public String getNodeName() {
        return ILampDefaults.defaultGetNodeName(this);
    }

    @Override
    public String getPrefix() {
        // Passwords carry no prefix.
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
    public boolean isDefaultGroup() {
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
    public boolean isNetwork() {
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
