/*
 * Handles one command routed to it by its action name.
 */
package com.telroto.lightcontrol.network;

public interface ICommandProcessor {
    void process(Command command);
}
