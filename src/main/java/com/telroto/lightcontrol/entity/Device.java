/*
 * Groups a device's module-level data, each member tied to one or more module command numbers.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.ModuleCommand;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Device {

    @ModuleCommand(value = 3, readonly = true)
    Version version = new Version();

    @ModuleCommand(value = 5, readonly = true)
    Uid uid = new Uid();

    @ModuleCommand(11)
    Network network = new Network();

    @ModuleCommand(7)
    RadioFrequency radioFrequency = new RadioFrequency();

    /**
     * The error holder answers to five command numbers, unlike the single numbers above.
     */
    @ModuleCommand({1, 9, 13, 17, 19})
    DeviceError deviceError = new DeviceError();
}
