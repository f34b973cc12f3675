/*
 * Sends progress from a stepped seek bar only when the user lets go. progressChanged just records
 * the value, and stopSeeking sends it if it differs from the last value sent.
 */
package com.telroto.lightcontrol.view;

import com.warkiz.widget.IndicatorSeekBar;

public class DiscreteBind<O> extends ProgressBind<O> {
  public DiscreteBind(IProgressView<O> progressView) {
    super(progressView);
  }

  public static ProgressBind<IndicatorSeekBar> createDiscreteSeekBarBind(IndicatorSeekBar seekBar) {
    IProgressView<IndicatorSeekBar> v = IProgressView.createSeekBar(seekBar);
    ProgressBind<IndicatorSeekBar> progressBind = new DiscreteBind<>(v);
    return progressBind;
  }

  @Override
  public void progressChanged(int progress) {
    this.lastProgress = progress;
  }

  @Override
  public void stopSeeking() {
    super.stopSeeking();
    if (lastProgress != progress) {
      accept(lastProgress);
      // Recording the sent value stops a later release at the same step from sending again.
      this.progress = lastProgress;
    }
  }
}
