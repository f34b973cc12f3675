package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * Just contains op code and command type.
 */
public abstract class SimpleCommand implements ILampCommand, IOpCodeProvider {

	/**
	 * Operation code for command.
	 */
	@CommandPart
	int opCode = provideOpCode();

    /**
     * This replaces the whole value, including any bits set by noDebug or noAnswer.
     */
    public SimpleCommand setOpCode(int opCode) {
        this.opCode = opCode;
	return this;
    }

	public int getOpCode() {
		return opCode;
	}
	
	/**
	 * opCode is already filled by provideOpCode() in the field initializer, which runs before
	 * subclass fields are initialized.
	 */
	protected SimpleCommand() {
	    super();
    }

    /**
     * The command will not receive debug information from the device.
     */
    public void noDebug() {
        // This applies only to opcodes listed in canDebug. Once 0x80 is set, further calls do
        // nothing.
        if (OPCode.canDebug(opCode)) {
            opCode |= 0x80;
        }
    }

    /**
     * The command will not be responded from the device.
     */
    public void noAnswer() {
        // Sets bit 0x01 on any opcode, turning a SET into its SET_UA, for example 0x4C becomes
        // 0x4D. Odd opcodes stay unchanged.
        opCode |= 0x01;
    }
}
