/*
 * Adds nothing to AppCompatCheckBox. Each of the three constructors passes its arguments straight
 * to the matching super constructor, so it looks and behaves like that check box under whatever
 * style it is given.
 */
package com.telroto.lightcontrol.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A check box for list rows.
 */
public class GravityCheckbox extends AppCompatCheckBox {
    public GravityCheckbox(Context context) {
        super(context);
    }

    public GravityCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GravityCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
