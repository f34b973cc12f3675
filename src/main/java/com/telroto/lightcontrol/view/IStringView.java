/*
 * Adapts a text view to string-level set and listen operations. The EditText factory writes text
 * with setText. It reports the whole current text to the consumer on every edit, and again when
 * the field loses focus, so the consumer sees both live typing and the final value.
 */
package com.telroto.lightcontrol.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.function.Consumer;

public interface IStringView<T> {
    T getView();
    void setString(String text, LampManager.ILampFieldChangedListener.From from);
    void attachStringListener(Consumer<String> stringConsumer);

    static IStringView<EditText> createEditText(EditText editText) {
        return new IStringView<EditText>() {
            @Override
            public EditText getView() {
                return editText;
            }

            @Override
            public void setString(String text, LampManager.ILampFieldChangedListener.From from) {
                // The origin is ignored, and setText also fires the TextWatcher attached below, so
                // programmatic updates reach the consumer too.
                editText.setText(text);
            }

            @Override
            public void attachStringListener(Consumer<String> stringConsumer) {
                // addTextChangedListener adds rather than replaces, so attaching twice registers
                // two watchers, while the focus and key listeners are replaced.
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Reads the full text from the widget instead of the changed slice s, so
                        // the consumer always gets the complete string.
                        stringConsumer.accept(editText.getText().toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            stringConsumer.accept(editText.getText().toString());
                        }
                    }
                });
                editText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Returning false leaves every key event to the default handling.
                        return false;
                    }
                });
            }
        };
    }
}
