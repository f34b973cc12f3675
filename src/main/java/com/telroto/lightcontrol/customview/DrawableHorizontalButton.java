package com.telroto.lightcontrol.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button whose left drawable and text are drawn together as one block centred in the button,
 * instead of the drawable sitting at the left edge.
 */
public class DrawableHorizontalButton extends AppCompatButton {
    public DrawableHorizontalButton(Context context) {
        super(context);
        init();
    }

    public DrawableHorizontalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawableHorizontalButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The text follows right after the drawable; onDraw moves both right to the centre.
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        float dx = 0;
        Layout layout = getLayout();
        if (left != null && layout != null) {
            float textWidth = 0;
            for (int i = 0; i < layout.getLineCount(); i++)
                textWidth = Math.max(textWidth, layout.getLineWidth(i));
            float contentWidth = left.getBounds().width() + getCompoundDrawablePadding() + textWidth;
            dx = Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2);
        }
        canvas.save();
        canvas.translate(dx, 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
