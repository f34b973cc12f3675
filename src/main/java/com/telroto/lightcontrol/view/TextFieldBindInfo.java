/*
 * Describes a list item that shows a lamp field in the value_view TextView of item_text_view. The
 * text is optionally formatted with a string resource pattern, given by id in format.
 */
package com.telroto.lightcontrol.view;

import android.widget.TextView;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;

public class TextFieldBindInfo extends FieldBindInfo {
    /**
     * The string resource id of a String.format pattern, where 0 means the value's plain string
     * form.
     */
    final int format;

    public TextFieldBindInfo(String fieldName, int nameId) {
        this(fieldName, nameId, 0);
    }

    public TextFieldBindInfo(String fieldName, int nameId, int format) {
        super(fieldName, nameId);
        this.format = format;
    }

    @Override
    public FieldBindInfo clone() {
        return new TextFieldBindInfo(fieldName, nameId, format);
    }

    @Override
    protected Consumer<Lamp> createConsumer() {
        TextView textView = (TextView)view.findViewById(R.id.value_view);
        if (format == 0)
            return ViewBindFactory.bindLampFieldToTextView(textView, fieldName);
        else {
            // The pattern is resolved once, here, from the view's context, and then reused for
            // every value shown.
            final String formatString = view.getContext().getString(format);
            return ViewBindFactory.bindLampFieldToTextView(textView, fieldName, value -> String.format(formatString, value));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_text_view;
    }
}
