/*
 * Supplies the opcode that SimpleCommand reads once to initialise its opCode field.
 */
package com.telroto.lightcontrol.command;

public interface IOpCodeProvider {
	public int provideOpCode();
}
