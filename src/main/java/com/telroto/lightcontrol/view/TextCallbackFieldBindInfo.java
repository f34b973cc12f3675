/*
 * Describes a list item that shows a lamp field in the value_view TextView of item_text_view. The
 * text comes from an optional IStringValueFormatter, and without one the field's plain string form
 * is shown.
 */
package com.telroto.lightcontrol.view;

import android.widget.TextView;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;

public class TextCallbackFieldBindInfo extends FieldBindInfo {
    final IStringValueFormatter format;

    public TextCallbackFieldBindInfo(String fieldName, int nameId, IStringValueFormatter format) {
        super(fieldName, nameId);
        this.format = format;
    }


    @Override
    public FieldBindInfo clone() {
        return new TextCallbackFieldBindInfo(fieldName, nameId, format);
    }

    @Override
    protected Consumer<Lamp> createConsumer() {
        // This relies on the inherited view already being inflated from getLayoutId, since
        // value_view is looked up inside it.
        TextView textView = (TextView)view.findViewById(R.id.value_view);
        if (format == null)
            return ViewBindFactory.bindLampFieldToTextView(textView, fieldName);
        else
            return ViewBindFactory.bindLampFieldToTextView(textView, fieldName, format);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_text_view;
    }
}
