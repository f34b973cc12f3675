// Stand-in for com.warkiz.widget.SeekParams (IndicatorSeekBar library): what onSeeking reports,
// here only the integer progress.
package com.warkiz.widget;

public class SeekParams {
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
