package com.telroto.lightcontrol.schedule;

import com.telroto.lightcontrol.network.Command;
import com.telroto.lightcontrol.network.CommandProcessorFactory;

/**
 * A scheduled action: one entry of a schedule's "commands" array, in the same form as the
 * commands received from the gateway, run through the registered command processors.
 */
public class CommandRunnable extends Command implements Runnable {
    @Override
    public void run() {
        CommandProcessorFactory.processCommand(this);
    }
}
