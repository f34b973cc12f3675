/*
 * Holds the command header, marked as an OBJECT part so the builder serializes it by reflection.
 * The command code is stored in and read from that header.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

public class Command implements ICommand
{
    @CommandPart(type= CommandPart.Type.OBJECT)
    CommandHeader header;

    public Command(int cmd)
    {
        header = new CommandHeader();
        this.header.setCommand(cmd);
    }

    public CommandHeader getHeader()
    {
        return header;
    }

    @Override
    public int getCommand()
    {
        return header.getCommand();
    }
}
