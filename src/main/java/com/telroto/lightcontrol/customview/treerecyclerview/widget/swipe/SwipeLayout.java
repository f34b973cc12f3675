/*
 * Behaves as a plain FrameLayout with no swipe logic of its own. Its three constructors only
 * forward to the matching super constructors.
 */
package com.telroto.lightcontrol.customview.treerecyclerview.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The row layout SwipeItemMangerInterface opens and closes.
 */
public class SwipeLayout extends FrameLayout {
    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
