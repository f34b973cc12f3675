/*
 * Callback that receives each complete, checked frame, which CommandReader delivers as a copy.
 */
package com.telroto.lightcontrol.command;

public interface ICommandBufferAvailableListener {
    void onCommandBuffer(byte[] buffer);
}
