/*
 * Holds a remote's group address, network id and password as three ADDRESS parts at offsets 0, 2
 * and 4.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class RemoteAddress {
    /**
     * Starts at 0xC000, while networkId and password start at 0.
     */
    @CommandPart(type = CommandPart.Type.ADDRESS)
    @AddressValueBind(AddressValueBind.BindType.GROUP)
    @Getter @Setter
    int groupAddress = 0xC000;

    /**
     * With no argument, this takes the annotation's default bind type.
     */
    @CommandPart(offset = 2, type = CommandPart.Type.ADDRESS)
    @AddressValueBind
    @Getter @Setter
    int networkId = 0;

    @CommandPart(offset = 4, type = CommandPart.Type.ADDRESS)
    @AddressValueBind(AddressValueBind.BindType.PASSWORD)
    @Getter @Setter
    int password = 0;
}
