// Stand-in for com.warkiz.widget.OnSeekChangeListener (IndicatorSeekBar library).
package com.warkiz.widget;

public interface OnSeekChangeListener {
    /**
     * Called when the integer progress changes, by a drag or by setProgress.
     */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
