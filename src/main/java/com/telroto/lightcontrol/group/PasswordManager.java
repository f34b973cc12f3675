/*
 * Address manager for passwords. Password text is turned into a numeric address through
 * NameManager and stored as a LampPassword entry.
 */
package com.telroto.lightcontrol.group;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.TreeSet;

public class PasswordManager extends AddressManager {
    @Override
    public
    @NonNull
    int add(@NonNull String password) {
        // The prefix is stripped before the lookup, and getNameAddress registers any unseen
        // password with a new address.
        int a = nameManager.getNameAddress(defaultAddress.getStringWithoutPrefix(password));
        return super.add(a);
    }

    @Override
    protected ILamp create(int a) {
        return new LampPassword(a);
    }

    @Override
    public Set<String> getNames() {
        Set<String> set = new TreeSet<>();
        for (ILamp a : getAddresses()) {
            // The default entry is skipped; the TreeSet sorts the strings and drops repeats.
            if (a.getAddress() == getDefault().getAddress()) {
                continue;
            }
            set.add(a.getSimpleString());
        }
        return set;
    }
}
