package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.network.annotation.PublishType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
public class ReportAddress {
    /**
     * Same annotations as Panel.publishAddress except the DPID, which is 4 here and 3 there.
     */
    @AddressValueBind(AddressValueBind.BindType.TAG)
    @CommandPart(type = CommandPart.Type.ADDRESS)
    @LampDPID(4)
    @PublishType(name = "cluster")
    int publishAddress;
}
