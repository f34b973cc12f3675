/*
 * Adds a dpid marked for offset 1, which defaults to provideDpid and can be replaced through
 * setDpid.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

public abstract class DPIDCommand extends SimpleCommand implements IDPIDCommand, IDPIDProvider {

    /**
     * provideDpid runs before subclass fields are initialised, so it cannot rely on them.
     */
    @CommandPart(offset = 1)
    int dpid = provideDpid();

    protected DPIDCommand() {
    }

    @Override
    public int getDpid() {
        return dpid;
    }

    public DPIDCommand setDpid(int dpid) {
        this.dpid = dpid;
        return this;
    }
}
