/*
 * Groups several FieldBindInfo items under one panel, with read and write buttons for a named lamp
 * field. createConsumer builds each child's view inside the panel and returns a consumer that
 * hands a lamp to every child, and detach is forwarded to each child. The buttons are shown only
 * when LampManager has a command for the field: read queries the field from the lamp, while write
 * commits every child's value and then sends it.
 */
package com.telroto.lightcontrol.view;

import android.view.View;
import android.widget.Button;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;

public class LampViewPanel extends FieldBindInfo {
    FieldBindInfo[] fieldBindInfoItems;
    public FieldBindInfo[] getFieldBindInfoItems() {
        return fieldBindInfoItems;
    }
    public LampViewPanel(String name, int textId, FieldBindInfo[] fieldBindInfoItems) {
        super(name, textId);
        this.fieldBindInfoItems = fieldBindInfoItems;
    }

    @Override
    protected Consumer<Lamp> createConsumer() {
        for(FieldBindInfo item: fieldBindInfoItems) {
            item.createView(view);
        }
        return lamp -> {
            for(FieldBindInfo item: fieldBindInfoItems) {
                item.accept(lamp);
            }
        };
    }

    @Override
    public void detach() {
        for(FieldBindInfo item: fieldBindInfoItems) {
            item.detach();
        }
    }

    @Override
    protected void processControls() {
        Button readButton = (Button) view.findViewById(R.id.read_settings);
        Button writeButton = (Button) view.findViewById(R.id.write_settings);
        // Hidden buttons use INVISIBLE, so they keep their space in the layout.
        if(LampManager.hasFieldCommand(fieldName)) {
            readButton.setVisibility(View.VISIBLE);
            readButton.setOnClickListener(view -> {
                // Both buttons do nothing until a lamp is bound.
                if(lamp != null) {
                    LampManager.queryLampField(lamp, fieldName);
                }
            });
            writeButton.setVisibility(View.VISIBLE);
            writeButton.setOnClickListener(view -> {
                if(lamp != null) {
                    // Each child commits first, so the send that follows carries their values.
                    for(FieldBindInfo item: fieldBindInfoItems) {
                        item.commitValue();
                    }
                    LampManager.sendLampField(lamp, fieldName);
                }
            });
        }
        else {
            readButton.setVisibility(View.INVISIBLE);
            writeButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public FieldBindInfo clone() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_template;
    }

    @Override
    protected int getTextId() {
        return R.id.settings_name;
    }
}
