/*
 * Sends seek bar progress while the user drags, throttled on the main looper. The first change is
 * sent at once, later changes during each 200 ms wait collapse to the latest one, which is sent
 * when the timer fires, and a wait with no change clears the busy flag.
 */
package com.telroto.lightcontrol.view;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.SeekBar;

public class ContinuousBind<O> extends ProgressBind<O> {
  public ContinuousBind(IProgressView<O> progressView) {
    super(progressView);
  }

  public static ProgressBind<SeekBar> createContinuousSeekBarBind(SeekBar seekBar) {
    IProgressView<SeekBar> v = IProgressView.createSeekBar(seekBar);
    ProgressBind<SeekBar> progressBind = new ContinuousBind<>(v);
    return progressBind;
  }


  boolean busy = false;
  boolean lastProgressChanged = false;
  /**
   * Main looper, so the timer callbacks run on the UI thread.
   */
  Handler timerHandler = new Handler(Looper.getMainLooper());
  Runnable runnableUpdateNetwork = new Runnable() {
    @Override
    public void run() {
      if (lastProgressChanged) {
        // Sends only the latest value, e.g. 10 is sent at once, then 11, 12 and 13 inside 200 ms
        // send just 13 when the timer fires.
        accept(lastProgress);
        lastProgressChanged = false;
        //pause a bit, progress changed meanwhile is sent on the next run
        timerHandler.postDelayed(this, 200);
      } else {
        busy = false;
      }
    }
  };

  void setProgress(int progress) {
    if (!busy) {
      busy = true;
      accept(progress);
      timerHandler.postDelayed(runnableUpdateNetwork, 200);

    } else {
      lastProgressChanged = true;
    }
  }

  @Override
  public void progressChanged(int progress) {
    // While inProgress is set, changes are only logged, not sent; lastProgress is still updated
    // below.
    if (inProgress) {
      Log.i("SeekBar", "In progress: " + this.progress);
    } else {
      // A value equal to the previous one is not sent again.
      if (lastProgress != progress) {
        setProgress(progress);
      }
    }
    this.lastProgress = progress;
  }

}
