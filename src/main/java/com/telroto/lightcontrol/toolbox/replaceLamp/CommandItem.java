/*
 * Holds one row's field name, its label string resource, and the last read and write status, both
 * starting IDLE; CommandAdapter changes the statuses and rebinds rows from them.
 */
package com.telroto.lightcontrol.toolbox.replaceLamp;

import com.telroto.lightcontrol.command.Status;

import lombok.Data;

@Data
public class CommandItem {
    final int nameId;
    final String fieldName;
    Status statusRead = Status.IDLE;
    Status statusWrite = Status.IDLE;

    public CommandItem(int nameId, String fieldName) {
        this.nameId = nameId;
        this.fieldName = fieldName;
    }

    public int getNameId() {
        return nameId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Status getStatusRead() {
        return statusRead;
    }

    public Status getStatusWrite() {
        return statusWrite;
    }

    public void setStatusRead(Status statusRead) {
        this.statusRead = statusRead;
    }

    public void setStatusWrite(Status statusWrite) {
        this.statusWrite = statusWrite;
    }

    public void resetRead() {
        statusRead = Status.IDLE;
    }

    public void resetWrite() {
        statusWrite = Status.IDLE;
    }

}
