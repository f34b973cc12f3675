/*
 * Implemented by sources that accept a listener for completed command buffers.
 */
package com.telroto.lightcontrol.command;

public interface ICommandBufferProvider {
    void setCommandBufferListener(ICommandBufferAvailableListener listener);
}
