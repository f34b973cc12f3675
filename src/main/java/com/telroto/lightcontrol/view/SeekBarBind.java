/*
 * Adapts an Android SeekBar to the progress interface passed to ContinuousBind: setProgress
 * ignores the change source and sets the bar, and attachProgressListener installs the bar's change
 * listener, forwarding position changes and the start and end of touch tracking.
 */
package com.telroto.lightcontrol.view;

import android.widget.SeekBar;

import com.telroto.lightcontrol.LampManager;

public class SeekBarBind extends ContinuousBind<SeekBar> {
	public SeekBarBind(SeekBar view, SeekBar.OnSeekBarChangeListener collector) {
		super(new IProgressView<SeekBar>() {
			@Override
			public SeekBar getView() {
				return view;
			}

			@Override
			public void setProgress(int value, LampManager.ILampFieldChangedListener.From from) {
				view.setProgress(value);
			}

			@Override
			public void attachProgressListener(IProgressListener progressListener) {
				// Replaces any listener already on the bar, since a SeekBar holds only one.
				view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						progressListener.progressChanged(i);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						progressListener.startSeeking();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						progressListener.stopSeeking();
					}
				});
			}
		});
	}
}
