package com.telroto.lightcontrol.group;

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
}
