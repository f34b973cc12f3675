/*
 * Works like EntityCommand but places the entity after a dpid, marked for offset 2. The
 * no-argument constructor calls createEntity only after dpid has been set from provideDpid.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

public abstract class EntityDPIDCommand<T> extends DPIDCommand implements ICommandEntity<T>, IGetEntity<T> {

    public EntityDPIDCommand(T entity) {
        this.entity = entity;
    }

    public EntityDPIDCommand() {
        this.entity = createEntity();
    }

    @CommandPart(offset = 2, type = CommandPart.Type.OBJECT)
    T entity;

    @Override
    public T getEntity() {
        return entity;
    }

}
