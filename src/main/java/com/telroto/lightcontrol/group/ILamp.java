/*
 * Common contract for the addressable lighting entities (nodes, groups, networks and tags). Each
 * exposes a three-part address of network, group and node, several naming forms and an ordering.
 * Sub-interfaces add type-specific defaults, and ILampDefaults holds shared static versions that
 * concrete classes forward to.
 */
package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.command.LampAddress;

public interface ILamp extends Comparable<ILamp> {

    /**
     * Lamp type constants returned by getType().
     */
    public static final int TYPE_NODE = 0, TYPE_GROUP = 1, TYPE_NETWORK = 2, TYPE_TAG = 3, TYPE_PASSWORD = 4;

    public String getName();

    public int getType();

    public boolean isDefaultGroup();

    public boolean isDefaultNetwork();

    public int getNetworkAddress();

    public int getGroupAddress();

    public int getNodeAddress();

    public int getRawAddress();

    public int getAddress();

    public String getNetworkName();

    public String getNodeName();

    public String getGroupName();

    /**
     * Single shared instance at 0xc000. defaultIsDefaultGroup tests against it by reference, so
     * another LampGroup with the same address does not count as the default group.
     */
    public ILampGroup defaultGroup = new LampGroup(0xc000);

    public ILamp getGroup();

    public ILampNetwork getNetwork();

    public LampAddress getLampAddress();

    public String getAddressName();

    public String getAddressString();

    public String getHexAddressString();

    public boolean isValidName();

    public String getSimpleString();

    public String getDisplayName();

    public String getRemoteName();

    public String getFullName();

    public String getPrefix();

    public String getPrefixedName();

    public String getStringWithoutPrefix(String value);

    public boolean isNetwork();

    public boolean isGroup();

    public boolean sameAs(ILamp other);
}
