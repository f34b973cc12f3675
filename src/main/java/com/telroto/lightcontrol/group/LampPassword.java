/*
 * Represents a password as a lamp address object, so PasswordManager can keep it through the
 * AddressManager machinery it shares with networks and tags. It fixes its own type code. Every
 * address, group, network and name query, the prefix included, goes to the static helpers in
 * ILampDefaults with this object as the argument.
 */
package com.telroto.lightcontrol.group;

public class LampPassword extends AbstractLamp implements ILamp {
    /**
     * PasswordManager.create builds it from the numeric address that NameManager assigns to the
     * password text.
     */
    public LampPassword(int v) {
        super(v);
    }

    @Override
    public int getType() {
        // Fixed type code that sets passwords apart from other ILamp kinds; the value is returned
        // as is.
        return 4;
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
    public String getPrefix() {
        // Passwords carry no prefix.
        return ILampDefaults.defaultGetPrefix(this);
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
