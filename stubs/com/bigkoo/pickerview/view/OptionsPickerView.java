// Stand-in for com.bigkoo.pickerview.view.OptionsPickerView (Android-PickerView): a dialog with
// one NumberPicker column per option list instead of the library's wheels. OK confirms the
// choice, and every way of closing reports onDismiss.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * setNPicker and setSelectOptions only store columns and a starting choice; show() builds a fresh
 * dialog from them each time, clamping each index into its column. Null or empty columns get no
 * picker, but their slots still appear in the three reported indices. OK writes the dialog's
 * choice back into the stored selection, so the next show() starts from it.
 */
public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener selectListener;
    private final OnOptionsSelectChangeListener selectChangeListener;
    private OnDismissListener dismissListener;
    private final List<List<T>> columns = new ArrayList<>();
    private final int[] selected = new int[3];

    public OptionsPickerView(Context context, OnOptionsSelectListener selectListener,
                             OnOptionsSelectChangeListener selectChangeListener) {
        this.context = context;
        this.selectListener = selectListener;
        this.selectChangeListener = selectChangeListener;
    }

    public void setPicker(List<T> options) {
        setNPicker(options, null, null);
    }

    public void setNPicker(List<T> options1, List<T> options2, List<T> options3) {
        columns.clear();
        columns.add(options1);
        columns.add(options2);
        columns.add(options3);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        selected[0] = option1;
        selected[1] = option2;
        selected[2] = option3;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    private static String textOf(Object option) {
        if (option instanceof IPickerViewData) {
            return ((IPickerViewData) option).getPickerViewText();
        }
        return String.valueOf(option);
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final int[] current = selected.clone();
        for (int c = 0; c < columns.size(); c++) {
            List<T> options = columns.get(c);
            if (options == null || options.isEmpty()) {
                continue;
            }
            String[] texts = new String[options.size()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = textOf(options.get(i));
            }
            current[c] = Math.max(0, Math.min(current[c], texts.length - 1));
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(0);
            picker.setMaxValue(texts.length - 1);
            picker.setDisplayedValues(texts);
            picker.setValue(current[c]);
            picker.setWrapSelectorWheel(false);
            final int column = c;
            picker.setOnValueChangedListener((p, oldVal, newVal) -> {
                current[column] = newVal;
                if (selectChangeListener != null) {
                    selectChangeListener.onOptionsSelectChanged(current[0], current[1], current[2]);
                }
            });
            layout.addView(picker, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    System.arraycopy(current, 0, selected, 0, selected.length);
                    if (selectListener != null) {
                        // The view argument is always null in this stub, unlike
                        // Android-PickerView, which passes the clicked view.
                        selectListener.onOptionsSelect(current[0], current[1], current[2], null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(d -> {
            if (dismissListener != null) {
                dismissListener.onDismiss(OptionsPickerView.this);
            }
        });
        dialog.show();
    }
}
