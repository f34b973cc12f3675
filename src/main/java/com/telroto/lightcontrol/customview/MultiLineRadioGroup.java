package com.telroto.lightcontrol.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup whose RadioButtons may sit in nested rows. RadioGroup itself keeps only its direct
 * RadioButton children exclusive, so the nested ones are hooked when their row is added and go
 * through check(id), which finds them by id. Only one button is checked across all rows, and the
 * group's OnCheckedChangeListener gets the checked button's id.
 */
public class MultiLineRadioGroup extends RadioGroup {
    /**
     * Set while check runs, so the check state changes it makes itself are not taken as clicks.
     */
    private boolean protectFromCheckedChange = false;

    private final CompoundButton.OnCheckedChangeListener nestedListener = (button, isChecked) -> {
        if (isChecked && !protectFromCheckedChange)
            check(button.getId());
    };

    public MultiLineRadioGroup(Context context) {
        super(context);
    }

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Direct RadioButtons are RadioGroup's own; only rows are searched.
        if (child instanceof ViewGroup)
            hookNestedButtons((ViewGroup) child);
    }

    private void hookNestedButtons(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof RadioButton) {
                if (child.getId() == View.NO_ID)
                    child.setId(View.generateViewId());
                ((RadioButton) child).setOnCheckedChangeListener(nestedListener);
                if (((RadioButton) child).isChecked())
                    check(child.getId());
            } else if (child instanceof ViewGroup) {
                hookNestedButtons((ViewGroup) child);
            }
        }
    }

    @Override
    public void check(int id) {
        protectFromCheckedChange = true;
        try {
            super.check(id);
        } finally {
            protectFromCheckedChange = false;
        }
    }
}
