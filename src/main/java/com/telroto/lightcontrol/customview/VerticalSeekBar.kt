/*
 * Maps touches onto the seek bar's vertical axis, so the top edge sets progress to max and the
 * bottom edge sets it to zero. The change listener is kept in a field so the touch handler can
 * fire start and stop tracking itself: a press starts tracking, moves update progress, and release
 * or cancel ends it.
 */
package com.telroto.lightcontrol.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatSeekBar

class VerticalSeekBar : AppCompatSeekBar {
    /**
     * This is set only through the override below, which still passes the listener to the base
     * class for progress callbacks.
     */
    private var mOnSeekBarChangeListener: SeekBar.OnSeekBarChangeListener? = null
    override fun setOnSeekBarChangeListener(l: SeekBar.OnSeekBarChangeListener) {
        mOnSeekBarChangeListener = l
        super.setOnSeekBarChangeListener(l)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isEnabled) {
            return false
        }
        // Stops parent views, such as a scrolling container, from taking over the drag.
        parent.requestDisallowInterceptTouchEvent(true)
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener!!.onStartTrackingTouch(this)
                }
                // This inverts y: with max 100 and height 200, a touch at y 50 gives 100 - 25 =
                // 75.
                progress = max - (max * event.y * 1.0f / height).toInt()
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    parent.requestDisallowInterceptTouchEvent(false)
                    if (mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener!!.onStopTrackingTouch(this)
                    }
                    return true
                }
            }
            // Here UP or CANCEL ends tracking and releases the parent.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                progress = max - (max * event.y * 1.0f / height).toInt()
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    parent.requestDisallowInterceptTouchEvent(false)
                    if (mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener!!.onStopTrackingTouch(this)
                    }
                    return true
                }
            }
        }
        return true
    }

    constructor(ctx: Context) : super(ctx) {
        setThumb(null)
    }

    /**
     * Passes 0 as the default style attribute so both attribute constructors share one path.
     */
    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)

    constructor(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        ctx,
        attrs,
        defStyleAttr
    ) {
        setThumb(null)
    }
}
