/*
 * Base for simple commands whose entity, marked for offset 1, is either passed in or made by the
 * subclass's createEntity.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

public abstract class EntityCommand<T> extends SimpleCommand implements ICommandEntity<T>, IGetEntity<T> {

    public EntityCommand(T entity) {
        this.entity = entity;
    }

    /**
     * createEntity runs before subclass fields are initialised.
     */
    public EntityCommand() {
        this.entity = createEntity();
    }

    @CommandPart(offset = 1, type = CommandPart.Type.OBJECT)
    T entity;

    @Override
    public T getEntity() {
        return entity;
    }
}
