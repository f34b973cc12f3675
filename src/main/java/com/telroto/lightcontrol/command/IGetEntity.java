/*
 * Read access to a command's entity, typed by the entity class.
 */
package com.telroto.lightcontrol.command;

public interface IGetEntity<T> {
    T getEntity();
}
