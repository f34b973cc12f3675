/*
 * Exposes a command's serialised bytes through a single getter.
 */
package com.telroto.lightcontrol.command;

public interface ICommandBuffer {
    byte[] getBuffer();
}
