/*
 * Abstract contract for an observable set of names, where add returns an int for the name it adds.
 */
package com.telroto.lightcontrol.group;

import java.util.Observable;
import java.util.Set;

public abstract class NameSet extends Observable {
    public abstract void setNames(Set<String> strings);

    public abstract Set<String> getNames();

    public abstract void remove(String name);

    public abstract boolean contains(String name);

    public abstract int add(String name);

    public abstract void clear();
}
