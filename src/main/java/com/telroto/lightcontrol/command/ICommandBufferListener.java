/*
 * Callback for raw buffers, where incoming gives the direction and CommandWriter passes false.
 */
package com.telroto.lightcontrol.command;

public interface ICommandBufferListener {
    void onBuffer(boolean incoming,byte [] buffer);
}
