package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;

import lombok.Getter;
import lombok.Setter;

/**
 * One int at offset 0 holds every error kind named below.
 */
@Getter
@Setter
public class DeviceError {

    /**
     * 设备错误
     * Power failure flag/module errors/lamp errors/OTA failure
     */
    @CommandPart
    int errorCode;

}
