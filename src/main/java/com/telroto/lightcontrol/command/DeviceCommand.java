/*
 * Pairs a command code with an entity marked as an object part at offset 4. The entity is passed
 * in directly, built with its class's no-argument constructor, or made by an ICommandEntity
 * factory.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

public class DeviceCommand<T> extends Command implements IGetEntity<T> {
    @CommandPart(offset = 4 , type = CommandPart.Type.OBJECT )
    T entity;

    public DeviceCommand(int command, T value) {
        super(command);
        entity = value;
    }

    public DeviceCommand(int command, Class<? extends  T> entityClass){
        super(command);

        // Reflection needs an accessible no-argument constructor. Without one, the stack trace is
        // printed and an Error naming the class is thrown.
        try {
            entity = entityClass.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new Error("No public constructor for class " + entityClass.getCanonicalName() );
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new Error("No default constructor for class " + entityClass.getCanonicalName() );
        }
    }

    public DeviceCommand(int command, ICommandEntity<T> commandEntity){
        this(command, commandEntity.createEntity());
    }

    @Override
    public T getEntity(){
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }
}
