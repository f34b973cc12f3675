/*
 * Factory that builds an ILamp subtype object from an integer address.
 */
package com.telroto.lightcontrol.group;

public interface IAddressFactory<T extends ILamp >
{
    public T createObject( int address );
}
