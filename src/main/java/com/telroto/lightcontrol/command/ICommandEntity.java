/*
 * Factory whose createEntity supplies default entities to command constructors.
 */
package com.telroto.lightcontrol.command;

public interface ICommandEntity<T> {
    T createEntity();
}
