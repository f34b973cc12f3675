/*
 * Binds a progress-style view to an integer lamp field: it registers itself as the view's progress
 * listener and pushes incoming values to the view, except while the user is dragging.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;

public abstract class ProgressBind<O> extends ViewBind<O, Integer> implements IProgressListener {
    int progress = -1;
    /**
     * True only while updateValue is pushing a value, and isInProgress exposes this to callers.
     */
    boolean inProgress = false;
    final IProgressView<O> progressView;

    public ProgressBind(IProgressView<O> progressView) {
        super(progressView.getView());
        this.progressView = progressView;
        progressView.attachProgressListener(this);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    boolean seeking = false;
    int lastProgress = -1;

    @Override
    public void progressChanged(int progress) {
        lastProgress = progress;
    }

    @Override
    public void startSeeking() {
        // While seeking, LampManager is told a field is being controlled, and incoming values are
        // stored in progress but not shown, so the thumb does not jump under the finger.
        seeking = true;
        LampManager.setControllingField(true);
    }

    @Override
    public void stopSeeking() {
        LampManager.setControllingField(false);
        seeking = false;
    }

    @Override
    public void updateValue(Integer value, LampManager.ILampFieldChangedListener.From from) {
        inProgress = true;
        // Stored even while seeking, so the latest value is kept when the view is not updated.
        progress = value;
        if (!seeking) {
            progressView.setProgress(value, from);
        }
        inProgress = false;
    }
}
