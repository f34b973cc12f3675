/*
 * Builds the binds between lamp fields and widgets. The widgets are seek bars, editable integer
 * text, address drop-edits and read-only text views. Each bind pairs a view wrapper, such as
 * IntBind, StringBind or a seek bar bind, with a field binder that reads and writes the named
 * field. It wraps them in LampBind or CurrentLampBind, or the auto-update variant. The From origin
 * passed to setInt and setString decides whether the widget is redrawn and whether it is marked
 * activated.
 */
package com.telroto.lightcontrol.view;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.function.Predicate;
import com.warkiz.widget.IndicatorSeekBar;

public class ViewBindFactory {

    private static IIntView<DropEditAddressBind> createDropEditAddressBind(DropEditAddressBind dropEdit) {
        return new IIntView<DropEditAddressBind>() {
            @Override
            public DropEditAddressBind getView() {
                return dropEdit;
            }

            @Override
            public void setInt(int intValue, LampManager.ILampFieldChangedListener.From from) {
                // The address is always shown. Only values that came from the device also set the
                // activated state.
                dropEdit.setAddress(intValue);
                if (from == LampManager.ILampFieldChangedListener.From.DEVICE)
                    dropEdit.setActivated(true);
            }

            @Override
            public void attachIntListener(Consumer<Integer> intListener) {
                dropEdit.setAddressConsumer(intListener);
            }

            @Override
            public int getInt() {
                return dropEdit.getAddress().getAddress();
            }
        };
    }

    private static IIntView<EditTextBind> createIntEdit(EditTextBind editTextBind, Predicate<String> textValidator) {
        return new IIntView<EditTextBind>() {
            @Override
            public EditTextBind getView() {
                return editTextBind;
            }

            @Override
            public void setInt(int intValue, LampManager.ILampFieldChangedListener.From from) {
                // Values whose origin is the user are not written back into the text, so the text
                // the user is typing stays as it is.
                if (from != LampManager.ILampFieldChangedListener.From.USER)
                    editTextBind.setText(Integer.toString(intValue));
                if (from == LampManager.ILampFieldChangedListener.From.DEVICE)
                    editTextBind.setActivated(true);
            }

            @Override
            public void attachIntListener(Consumer<Integer> consumer) {
                // Activated stays set until valid text has been passed on. Valid text clears it,
                // and invalid text only sets the error state and sends nothing.
                editTextBind.setActivated(true);
                editTextBind.setTextChangedListener(text -> {
                    if (textValidator.test(text) ) {
                        // Empty text counts as 0, the same as in getInt.
                        consumer.accept(text.isEmpty()? 0 : Integer.parseInt(text));
                        editTextBind.setActivated(false);
                    } else
                        editTextBind.setError(true);
                });
            }

            @Override
            public int getInt() {
                String text = editTextBind.getText();
                return text.isEmpty()? 0 : Integer.parseInt(text);
            }
        };
    }

    public static <T> FieldBinder<T, Integer, DropEditAddressBind> bindFieldToDropEditAddress(
            DropEditAddressBind dropEdit, T object, String fieldName) {
        // The binder is an AddressFieldBinder, so the field is handled as an address and not as a
        // plain int.
        FieldBinder binder = new AddressFieldBinder<>(object, fieldName);
        IntBind intBind = new IntBind(createDropEditAddressBind(dropEdit));
        binder.attachView(intBind);
        return binder;
    }

    public static ProgressBind<IndicatorSeekBar> createDiscreteSeekBarBind(Activity activity, int id) {
        IndicatorSeekBar seekBar = activity.findViewById(id);
        return DiscreteBind.createDiscreteSeekBarBind(seekBar);
    }

    public static CurrentLampAutoUpdateBind<SeekBar, Integer> bindCurrentFieldToSeekBar(SeekBar seekBar, String field) {
        // The auto-update variant is used for the continuous seek bar. The discrete
        // IndicatorSeekBar below gets a plain CurrentLampBind.
        return new CurrentLampAutoUpdateBind<>(ContinuousBind.createContinuousSeekBarBind(seekBar), new LampIntFieldBinder<>(field));
    }

    public static CurrentLampBind<IndicatorSeekBar, Integer> bindCurrentFieldToIndicatorSeekBar(IndicatorSeekBar seekBar, String field) {
        return new CurrentLampBind<>(DiscreteBind.createDiscreteSeekBarBind(seekBar), new LampIntFieldBinder<>(field));
    }

    /**
     * Accepts empty text or anything Integer.parseInt parses: "-5" passes, while "12a" and values
     * beyond the int range fail.
     */
    private static boolean isIntText(String str) {
        if (str.isEmpty())
            return true;
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static LampBind<EditTextBind, Integer> bindLampFieldToEdit(EditText editText, String fieldName) {
        // The validator accepts empty text or a parsable integer; other text flags an error.
        return new LampBind<>(new IntBind<>(createIntEdit(new EditTextBind(editText), ViewBindFactory::isIntText)), new LampFieldBinder<>(fieldName));
    }

    public interface OnValueSetListener<T, V> {
        void onValueSet(T object, String fieldName, V value);
    }

    public static CurrentLampAutoUpdateBind<DropEditAddressBind, Integer> bindCurrentAutoUpdateFieldToDropEditAddress(DropEditAddressBind dropEditAddressBind, String field) {
        return new CurrentLampAutoUpdateBind<>(new IntBind(createDropEditAddressBind(dropEditAddressBind)), new LampAddressFieldBinder<>(field));
    }

    public static CurrentLampBind<DropEditAddressBind, Integer> bindCurrentFieldToDropEditAddress(DropEditAddressBind dropEditAddressBind, String field, OnValueSetListener<Lamp, Integer> onValueSetListener) {
        return new CurrentLampBind<>(new IntBind(createDropEditAddressBind(dropEditAddressBind)), new LampAddressFieldBinder<DropEditAddressBind>(field){
            @Override
            public void valueChanged(DropEditAddressBind view, Integer value) {
                // super.valueChanged runs first, so the field is already updated when the extra
                // listener sees the same object, field name and value.
                super.valueChanged(view, value);
                onValueSetListener.onValueSet(object, fieldName, value);
            }
        });
    }

    public static LampBind<DropEditAddressBind, Integer> bindLampFieldToDropEditAddress(DropEditAddressBind dropEditAddressBind, String field) {
        // With auto send switched on, the field is sent after each change made in the drop-edit.
        return new LampBind<>(new IntBind(createDropEditAddressBind(dropEditAddressBind)), new LampAddressFieldBinder<>(field)).setAutoSendField(true);
    }

    public static LampBind<TextView, String> bindLampFieldToTextView(TextView textView, String field) {
        // A null formatter makes StringValueGetter fall back to toString.
        return bindLampFieldToTextView(textView, field, null);
    }

    public static LampBind<TextView, String> bindLampFieldToTextView(TextView textView, String field, IStringValueFormatter valueFormatter) {
        return new LampBind<>(
                new StringBind<>(new IStringView<TextView>() {
                    @Override
                    public TextView getView() {
                        return textView;
                    }

                    @Override
                    public void setString(String stringValue, LampManager.ILampFieldChangedListener.From from) {
                        // Only values that did not come from the user are written to the text
                        // view.
                        if (from != LampManager.ILampFieldChangedListener.From.USER)
                            textView.setText(stringValue);
                    }

                    @Override
                    public void attachStringListener(Consumer<String> listener) {

                    }

                }), new LampFieldBinder<>(field, new StringValueGetter(valueFormatter)));
    }
}
