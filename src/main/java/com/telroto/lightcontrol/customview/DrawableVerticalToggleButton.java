package com.telroto.lightcontrol.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatToggleButton;

/**
 * A toggle button whose top drawable and text are drawn together as one block centred in the
 * button, instead of the drawable sitting at the top edge.
 */
public class DrawableVerticalToggleButton extends AppCompatToggleButton {
    public DrawableVerticalToggleButton(Context context) {
        super(context);
        init();
    }

    public DrawableVerticalToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawableVerticalToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The text follows right below the drawable; onDraw moves both down to the centre.
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable top = getCompoundDrawables()[1];
        float dy = 0;
        if (top != null) {
            float textHeight = getLayout() != null ? getLayout().getHeight() : 0;
            float contentHeight = top.getBounds().height() + getCompoundDrawablePadding() + textHeight;
            dy = Math.max(0, (getHeight() - getPaddingTop() - getPaddingBottom() - contentHeight) / 2);
        }
        canvas.save();
        canvas.translate(0, dy);
        super.onDraw(canvas);
        canvas.restore();
    }
}
