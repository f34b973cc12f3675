/*
 * Single-lamp type that reports TYPE_NODE and the "!" prefix. setGroup attaches the node to a
 * group, as LampAddressSet does when rebuilding nodes.
 */
package com.telroto.lightcontrol.group;

public interface ILampNode extends ILamp {

    public static final String PREFIX = "!";

    public void setGroup(ILamp group);

    //////////////////////////////////////////////////////////////////////////
    //
    // default methods
    //
    //////////////////////////////////////////////////////////////////////////

    @Override
    default int getType() {
        return TYPE_NODE;
    }

    @Override
    default String getPrefix() {
        return PREFIX;
    }
}
