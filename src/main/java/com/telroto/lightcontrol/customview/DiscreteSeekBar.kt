/*
 * Reads two custom attributes from the layout XML and uses them to set the indicator text format
 * of an IndicatorSeekBar. When both are given, a non-empty format string replaces the format
 * chosen by the boolean flag.
 */
package com.telroto.lightcontrol.customview

import android.content.Context
import android.util.AttributeSet

import com.telroto.lightcontrol.R
import com.warkiz.widget.IndicatorSeekBar

class DiscreteSeekBar : IndicatorSeekBar {

    public constructor(context: Context) : super(context)

    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setAttr(context, attrs);
    }

    public constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setAttr(context, attrs);
    }

    private fun setAttr(context: Context?, attrs: AttributeSet?) {
        val array = context!!.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar);
        // index 1: hide-bubble flag, index 0: indicator text format
        if (array.getBoolean(1, false)) {
            // The backslash stops Kotlin from interpolating, so the literal text is passed to the
            // library.
            setIndicatorTextFormat("\${TICK_TEXT}");
        }
        val formatTxt = array.getString(0)
        formatTxt?.let{
            if (!it.isEmpty())
            setIndicatorTextFormat(it)
        }
        // Recycling returns the TypedArray for reuse, so it must come after both reads.
        array.recycle()
    }
}
