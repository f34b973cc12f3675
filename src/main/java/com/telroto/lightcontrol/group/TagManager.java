/*
 * Address manager for tags: each address is passed through makeTagAddress and stored as a Tag
 * entry.
 */
package com.telroto.lightcontrol.group;

import com.telroto.lightcontrol.command.LampAddress;

public class TagManager extends AddressManager {
    @Override
    protected int fixAddress(int a) {
        return LampAddress.makeTagAddress(a);
    }

    @Override
    protected ILamp create(int a) {
        return new Tag(a);
    }
}
