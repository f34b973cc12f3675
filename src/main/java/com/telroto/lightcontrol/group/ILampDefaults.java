/*
 * Static versions of ILamp behaviour that take the lamp as self; LampGroup and LampNetwork forward
 * to them. Most derive their result by calling other ILamp methods back on self, so a class's own
 * overrides feed into them. Type comes from isNetwork and isGroup, which read the group and node
 * addresses. Names fall back from the stored name to address strings. Lookups such as the network
 * address go through getGroup and getNetwork, so those must be non-null for them to work.
 */
package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.utils.CRC;

public final class ILampDefaults {

    /**
     * Casts before delegating, so an argument that is not an ILamp throws ClassCastException.
     */
    public static int defaultCompareTo(ILamp self, Object other) {
        return self.compareTo((ILamp) other);
    }

    public static int defaultGetType(ILamp self) {
        // Network is tested first, because networks also report node 0xffff and defaultIsGroup
        // relies on isNetwork to exclude them.
        return (self.isNetwork() ? ILamp.TYPE_NETWORK : (self.isGroup() ? ILamp.TYPE_GROUP : ILamp.TYPE_NODE));
    }

    public static boolean defaultIsGroup(ILamp self) {
        return !self.isNetwork() && self.getNodeAddress() == 0xffff;
    }

    public static boolean defaultIsNetwork(ILamp self) {
        return self.getGroupAddress() == 0xffff;
    }

    public static int defaultGetRawAddress(ILamp self) {
        int type = self.getType();
        // Node, group and tag addresses are reduced with LampAddress.getRawGroup; networks and any
        // other type return the address unchanged.
        if (type == ILamp.TYPE_NODE || type == ILamp.TYPE_GROUP || type == ILamp.TYPE_TAG) {
            return LampAddress.getRawGroup(self.getAddress());
        }
        return self.getAddress();
    }

    public static boolean defaultIsDefaultGroup(ILamp self) {
        // Reference comparison, not address equality.
        return self.getGroup() == ILamp.defaultGroup;
    }

    public static boolean defaultIsDefaultNetwork(ILamp self) {
        return self.getNetwork() == ILampGroup.defaultNetwork;
    }

    public static int defaultGetNodeAddress(ILamp self) {
        return self.getAddress();
    }

    public static String defaultGetNodeName(ILamp self) {
        return self.getName();
    }

    public static int defaultGetGroupAddress(ILamp self) {
        return self.getGroup().getGroupAddress();
    }

    public static String defaultGetGroupName(ILamp self) {
        return self.getGroup().getGroupName();
    }

    public static int defaultGetNetworkAddress(ILamp self) {
        return self.getNetwork().getNetworkAddress();
    }

    public static String defaultGetNetworkName(ILamp self) {
        return self.getNetwork().getNetworkName();
    }

    public static String defaultGetName(ILamp self) {
        return "";
    }

    public static ILamp defaultGetGroup(ILamp self) {
        return ILamp.defaultGroup;
    }

    public static ILampNetwork defaultGetNetwork(ILamp self) {
        // Reads the network through the group, so a lamp whose getGroup is null needs its own
        // getNetwork, as ILampNetwork provides.
        return self.getGroup().getNetwork();
    }

    public static LampAddress defaultGetLampAddress(ILamp self) {
        // A new LampAddress is built on every call from the three address parts.
        LampAddress address = new LampAddress();
        address.setNid(self.getNetworkAddress());
        address.setSrc(self.getNodeAddress());
        address.setGrp(self.getGroupAddress());
        return address;
    }

    public static String defaultGetAddressName(ILamp self) {
        return self.getAddressString();
    }

    public static String defaultGetAddressString(ILamp self) {
        return Integer.toString(self.getRawAddress());
    }

    public static String defaultGetHexAddressString(ILamp self) {
        return CRC.getAddressString(self.getAddress());
    }

    public static String defaultGetPrefix(ILamp self) {
        return "";
    }

    public static String defaultGetSimpleString(ILamp self) {
        // Falls back to the decimal raw address when the name is null or empty.
        return self.isValidName() ? self.getName() : self.getAddressString();
    }

    public static String defaultGetDisplayName(ILamp self) {
        if (self.isValidName()) {
            return self.getName();
        } else {
            return self.getAddressName();
        }
    }

    public static String defaultGetRemoteName(ILamp self) {
        if (self.isValidName()) {
            return self.getName();
        } else {
            return self.getHexAddressString();
        }
    }

    public static String defaultGetFullName(ILamp self) {
        if (self.isValidName()) {
            // For name "Hall" and address 5 this gives "Hall(5)".
            return String.format("%s(%d)", self.getName(), self.getAddress());
        } else {
            return self.getAddressName();
        }
    }

    public static String defaultGetPrefixedName(ILamp self) {
        return self.getPrefix() + self.getSimpleString();
    }

    public static String defaultGetStringWithoutPrefix(ILamp self, String value) {
        String prefix = self.getPrefix();
        // An empty prefix matches every string, so the value comes back whole.
        if (value.startsWith(prefix)) {
            return value.substring(prefix.length());
        } else {
            return value;
        }
    }

    public static boolean defaultIsValidName(ILamp self) {
        return self.getName() != null && !self.getName().isEmpty();
    }

    public static int defaultCompareTo(ILamp self, ILamp other) {
        // Negated so higher types sort first: a network against a group gives diff 1 and returns
        // -1.
        int diff = self.getType() - other.getType();
        if (diff != 0) {
            return -diff;
        }
        // Within one type, unnamed lamps sort before named ones. Named lamps compare by
        // case-sensitive String order, unnamed ones by address difference.
        if (self.isValidName()) {
            if (other.isValidName()) {
                return self.getName().compareTo(other.getName());
            } else {
                return 1;
            }
        } else {
            if (other.isValidName()) {
                return -1;
            } else {
                return self.getAddress() - other.getAddress();
            }
        }
    }

    public static boolean defaultSameAs(ILamp self, ILamp other) {
        // Names and type are ignored; only the network, group and node addresses must match.
        return self.getNetworkAddress() == other.getNetworkAddress() &&
                self.getGroupAddress() == other.getGroupAddress() &&
                self.getNodeAddress() == other.getNodeAddress();
    }
}
