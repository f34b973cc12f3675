/*
 * Lamp command that also exposes its dpid, as DPIDCommand implements.
 */
package com.telroto.lightcontrol.command;

public interface IDPIDCommand extends ILampCommand {
    int getDpid();
}
