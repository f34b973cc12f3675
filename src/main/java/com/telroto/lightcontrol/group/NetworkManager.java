/*
 * Address manager for networks. It creates LampNetwork entries and uses one shared LampNetwork at
 * -1, shown as an empty string, as the default.
 */
package com.telroto.lightcontrol.group;

public class NetworkManager extends AddressManager {
    @Override
    protected ILamp create(int a) {
        return new LampNetwork(a);
    }

    final ILamp defaultNetworkAddress = new LampNetwork(-1) {
        @Override
        public String getSimpleString() {
            return "";
        }
    };

    @Override
    public ILamp getDefault() {
        return defaultNetworkAddress;
    }

    @Override
    public boolean isDefault(ILamp address) {
        return address.getAddress() == defaultNetworkAddress.getAddress();
    }

    @Override
    public boolean isBroadcast(ILamp address) {
        // Uses the same -1 value as the default, so the default entry also counts as broadcast.
        return address.getAddress() == -1;
    }
}
