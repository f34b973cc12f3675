/*
 * Contract for an object that binds to a T and exposes a value V.
 */
package com.telroto.lightcontrol.view;

public interface IBinder<T, V>  {
    void setValue(V value);
    V getValue();
    void bind(T t);
}
