/*
 * Describes an integer lamp field shown in an item_int_edit layout. createConsumer binds the
 * layout's control_edit EditText to the named field through ViewBindFactory, and clone makes a
 * fresh copy with the same name and text id.
 */
package com.telroto.lightcontrol.view;

import android.widget.EditText;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;

public class IntFieldBindInfo extends FieldBindInfo {
    public IntFieldBindInfo(String name, int nameId) {
        super(name, nameId);
    }
    @Override
    public FieldBindInfo clone() {
        return new IntFieldBindInfo(fieldName, nameId);
    }

    @Override
    protected Consumer<Lamp> createConsumer() {
        // view must already be inflated here, since the edit field is looked up inside it.
        return ViewBindFactory.bindLampFieldToEdit((EditText) view.findViewById(R.id.control_edit), fieldName);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_int_edit;
    }
}
