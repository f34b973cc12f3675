/*
 * Binds an IndicatorSeekBar to an integer value, passing user drags on through the inherited
 * accept and to the caller's listener. It suppresses feedback from programmatic updates.
 * updateValue sets inProgress around setProgress, so any onSeeking call made during it is ignored.
 * It also skips setProgress while the user is dragging, so incoming values don't move the thumb
 * under the finger.
 */
package com.telroto.lightcontrol.view;

import android.util.Log;

import com.telroto.lightcontrol.LampManager;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class IndicatorSeekBarBind extends ViewBind<IndicatorSeekBar, Integer> {
    /**
     * Last value given to updateValue, stored even while seeking; onSeeking only logs it.
     */
    int progress = -1;
    boolean inProgress = false;
    boolean seeking = false;
    /**
     * Last progress seen in onSeeking, so repeated callbacks with the same value are forwarded
     * once; -1 lets the first non-negative value count as a change.
     */
    int lastProgress = -1;
    public IndicatorSeekBarBind(final IndicatorSeekBar view, final OnSeekChangeListener on) {
        super(view);
        view.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Log.i("IndicatorSeekBar", "Progress: "+ progress);
                if(inProgress) {
                    Log.i("IndicatorSeekBar", "In progress: "+ progress);
                }
                else if(lastProgress != seekParams.progress) {
                    accept(seekParams.progress);
                    on.onSeeking(seekParams);
                }
                // Updated even during inProgress, so after a programmatic jump to 50, a drag event
                // at 50 is not forwarded.
                lastProgress = seekParams.progress;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                on.onStartTrackingTouch(seekBar);
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                on.onStopTrackingTouch(seekBar);
                seeking = false;
            }
        });
    }

    @Override
    public void updateValue(Integer value, LampManager.ILampFieldChangedListener.From from) {
        inProgress = true;
        progress = value;
        if(!seeking) {
            view.setProgress(value);
        }
        inProgress = false;
    }
}
