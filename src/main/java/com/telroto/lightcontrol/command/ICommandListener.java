/*
 * Callback interface that is handed Command objects through onCommand.
 */
package com.telroto.lightcontrol.command;

public interface ICommandListener {
    void onCommand(Command command);
}
