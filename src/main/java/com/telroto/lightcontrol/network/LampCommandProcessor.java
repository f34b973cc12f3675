/*
 * Base for processors that act on one lamp. It checks the command's parameters against the
 * CommandMapper on the Field it was built from, finds the target lamp by network id and
 * destination, and hands both to the subclass.
 */
package com.telroto.lightcontrol.network;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.network.annotation.CommandMapper;

import java.lang.reflect.Field;

public abstract class LampCommandProcessor  implements ICommandProcessor {
    CommandMapper commandMapper;

    public LampCommandProcessor(Field field) {
        if (field.isAnnotationPresent(CommandMapper.class)) {
            commandMapper = field.getAnnotation(CommandMapper.class);
        }
    }

    @Override
    public void process(Command command) {
        // Empty parameters are accepted only for the None and Constant mapper types. For example,
        // a Percent command with no parameters is dropped before any lamp lookup.
        if(command.getParamsString().isEmpty()) {
            CommandMapper.ParameterType paramType = commandMapper.type();
            if (paramType != CommandMapper.ParameterType.None && paramType != CommandMapper.ParameterType.Constant) {
                return;
            }
        }
        Lamp lamp = LampManager.findLamp(command.getNid(), command.getDst());
        processLampCommand(lamp, command);
    }

    abstract void processLampCommand(Lamp lamp, Command command);
}
