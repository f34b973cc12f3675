/*
 * Holds a panel's settings as annotated fields: message and control mode bit arrays at offsets 0
 * and 1, a tagged publish address at 2, eight scene-number slots from offset 4, and a report
 * schedule sent with opcode 0x5d. functionButton has no annotations and no initial value, so it
 * stays null until set.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;
import com.telroto.lightcontrol.network.annotation.PublishType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class Panel {
    //0:场景消息，1:设备消息，2:DMX消息，3:传感器消息，4:群组消息，5:广播消息，6:群控消息， 7:传统DMX消息
    @CommandPart(length = 8, type = CommandPart.Type.BIT_ARRAY)
    @LampDPID(1)
    int[] messageMode = new int[8];
    //0:云端控制，1:本地区域控制，2:附近区域控制 ，3：全部区域控制，4：传统控制
    @CommandPart(length = 8, offset = 1, type = CommandPart.Type.BIT_ARRAY)
    @LampDPID(2)
    int[] controlMode = new int[8];

    @AddressValueBind(AddressValueBind.BindType.TAG)
    @CommandPart(offset = 2, type = CommandPart.Type.ADDRESS)
    @LampDPID(3)
    @PublishType(name = "cluster")
    int publishAddress;

    //1-7:加载场景，8：存储场景；每个字节存放一个场景编号
    @CommandPart(length = 8, offset = 4, type = CommandPart.Type.BYTE_ARRAY)
    @LampDPID(4)
    int[] sceneNumber = new int[8];


    int[] functionButton;


    /**
     * The 0xFFFFFF ceiling matches the packed form Report.setValue reads: report count in bits 16
     * to 23 and interval in the low 16 bits.
     */
    @IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 0xFF_FF_FF)
    @LampOpCode(0x5d)
    @LampDPID(0x30)
    Report report = new Report();
}
