/*
 * Serialises commands with CommandBuilder and reports each outgoing buffer to an optional listener
 * with incoming set to false. It then queues the buffer on the device writer when one is set.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.device.IDeviceWriter;

public class CommandWriter {


    public void setCommandBufferListener(ICommandBufferListener commandBufferListener) {
        this.commandBufferListener = commandBufferListener;
    }

    ICommandBufferListener commandBufferListener;
    IDeviceWriter deviceWriter;


    public CommandWriter setDeviceWriter(IDeviceWriter deviceWriter) {
        this.deviceWriter = deviceWriter;
        return this;
    }

    public boolean isDeviceReady(){
        return deviceWriter!= null;
    }

    public void writeCommand(Command command) {
        byte[] buffer = new CommandBuilder(command).getBytes();

        if (commandBufferListener != null)
            commandBufferListener.onBuffer(false, buffer);
        // Without a writer the buffer is still reported to the listener but is not sent.
        if (deviceWriter != null)
            deviceWriter.add(buffer);

    }
}
