package com.telroto.lightcontrol.view;

/**
 * Pairs a view id with the name of the field the view is bound to.
 */
public class ViewBindInfo {
    final int id;
    final String field;

    public ViewBindInfo(int id, String field) {
        this.id = id;
        this.field = field;
    }

    public int getId() {
        return id;
    }

    public String getField() {
        return field;
    }
}
