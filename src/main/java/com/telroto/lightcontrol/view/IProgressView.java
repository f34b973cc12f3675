/*
 * Puts either a platform SeekBar or an IndicatorSeekBar behind one interface, so callers can set
 * progress and hear changes without knowing the widget type. Each factory returns an anonymous
 * adapter that captures the given widget. Its attachProgressListener forwards progress changes and
 * the start and stop of touch tracking to one IProgressListener. The origin passed to setProgress
 * is ignored by the SeekBar adapter, while the IndicatorSeekBar adapter uses it to switch the
 * widget's activated state.
 */
package com.telroto.lightcontrol.view;

import android.widget.SeekBar;

import com.telroto.lightcontrol.LampManager;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public interface IProgressView <T> {
    T getView();
    void setProgress(int progress, LampManager.ILampFieldChangedListener.From from);
    void attachProgressListener(IProgressListener progressChanged);

    static IProgressView<SeekBar> createSeekBar(SeekBar seekBar) {
        return new IProgressView<SeekBar>() {
            @Override
            public SeekBar getView() {
                return seekBar;
            }

            @Override
            public void setProgress(int progress, LampManager.ILampFieldChangedListener.From from) {
                // The from argument is ignored, so device and user updates look the same on this
                // widget.
                seekBar.setProgress(progress);
            }

            @Override
            public void attachProgressListener(IProgressListener progressChanged) {
                // setOnSeekBarChangeListener replaces any earlier listener, so only the last
                // attached IProgressListener receives events.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Forwarded whatever fromUser is, so values set through setProgress also
                        // reach the listener.
                        progressChanged.progressChanged(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        progressChanged.startSeeking();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        progressChanged.stopSeeking();
                    }
                });
            }
        };
    }
    static IProgressView<IndicatorSeekBar> createSeekBar(IndicatorSeekBar seekBar) {
        return new IProgressView<IndicatorSeekBar>() {
            @Override
            public IndicatorSeekBar getView() {
                return seekBar;
            }
            @Override
            public void setProgress(int progress, LampManager.ILampFieldChangedListener.From from) {
                seekBar.setProgress(progress);
                // Values coming from the device mark the bar activated, and onStartTrackingTouch
                // clears that state once the user grabs the bar.
                if(from == LampManager.ILampFieldChangedListener.From.DEVICE) {
                    seekBar.setActivated(true);
                }
            }
            @Override
            public void attachProgressListener(IProgressListener progressChanged) {
                seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
                    @Override
                    public void onSeeking(SeekParams seekParams) {
                        progressChanged.progressChanged(seekParams.progress);
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                        progressChanged.startSeeking();
                        seekBar.setActivated(false);
                    }

                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                        progressChanged.stopSeeking();
                    }
                });
            }
        };
    }
}
