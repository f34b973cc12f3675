/*
 * Tag lamp type reporting TYPE_TAG and the ":" prefix that LampAddressSet checks when reading
 * names.
 */
package com.telroto.lightcontrol.group;

public interface ITag extends ILamp {

    public static final String PREFIX = ":";

    @Override
    public default int getType() {
        return TYPE_TAG;
    }

    @Override
    public default String getPrefix() {
        return PREFIX;
    }
}
