package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampDPIDRange;
import com.telroto.lightcontrol.network.annotation.PublishType;

import lombok.Data;

/**
 * baudRate is an INT at offset 0, so deviceModel starts at offset 4. The message and preset array
 * lengths equal the widths of their DPID ranges: 16 (16 to 31) and 32 (32 to 63). Change a length
 * and its range together. The array elements start null.
 */
@Data
public class DataTransferUnit {

    /**
     * 基本 Baud rate
     * Basic
     */
    @LampDPID(1)
    @CommandPart(type = CommandPart.Type.INT)
    int baudRate;

    /**
     * 基本机种
     * Basic
     */
    @LampDPID(2)
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    @CommandPart(offset = 4)
    int deviceModel;

    /**
     * 基本机号
     * Basic
     */
    @LampDPID(3)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 2)
    @CommandPart(offset = 5)
    int deviceId;

    /**
     * Assign broadcast cluster address
     */
    @LampDPID(4)
    @PublishType(name = "cluster")
    @AddressValueBind(AddressValueBind.BindType.TAG)
    @CommandPart(type = CommandPart.Type.ADDRESS, offset = -1)
    int publishAddress;

    /**
     * 读取数据接收缓存
     * Read, message buffer 1 to 16
     * MSG1--MSG16
     */
    @LampDPIDRange(min = 16, max = 31)
    Message[] message = new Message[16];

    /**
     * 读取/删除的预设资料
     * Preset 0 to 31 <- data
     */
    @LampDPIDRange(min = 32, max = 63)
    Preset[] preset = new Preset[32];

    /**
     * Command descriptor for an ID message; the body is intentionally empty.
     */
    @LampDPID(0x40)
    public void sendIdMessage(@CommandPart int bufferIndex, @CommandPart int id) {
    }

    /**
     * Command descriptor for a raw message; the body is intentionally empty.
     */
    @LampDPID(0xFE)
    public void sendMessage(@CommandPart(type = CommandPart.Type.ARRAY, length = 0) byte[] payloads) {
    }

    /**
     * Values 0 to 2 match the max = 2 bind on deviceId.
     */
    public static class DeviceId {
        public final static int ANY_CURTAIN = 0;
        public final static int SHEER = 1;
        public final static int DRAPE = 2;
    }
}
