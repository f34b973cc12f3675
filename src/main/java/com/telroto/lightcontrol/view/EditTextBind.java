/*
 * Wraps an EditText so that user edits reach an ITextChangedListener as strings while text written
 * through setText does not; the modifying flag is raised around that write and the watcher checks
 * it.
 */
package com.telroto.lightcontrol.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextBind {
    final EditText editText;
    ITextChangedListener textChangedListener;

    boolean modifying = false;

    public void setActivated(boolean isActive) {
        editText.setActivated(isActive);
    }

    /**
     * The error mark is shown through the view's pressed state.
     */
    public void setError(boolean isError) { editText.setPressed(isError); }

    public interface ITextChangedListener {
        void onTextChanged(String value);
    }

    public EditTextBind(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits made before a listener is set are dropped.
                if (!modifying && textChangedListener != null)
                    textChangedListener.onTextChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public EditTextBind setTextChangedListener(ITextChangedListener listener) {
        this.textChangedListener = listener;
        return this;
    }

    /**
     * EditText calls its watchers synchronously inside setText, so the flag is still raised when
     * onTextChanged runs.
     */
    public void setText(String text) {
        modifying = true;
        editText.setText(text);
        modifying = false;
    }

    public String getText() {
        return editText.getText().toString();
    }
}
