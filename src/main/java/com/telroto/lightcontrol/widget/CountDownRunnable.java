/*
 * Counts down once per second on the main thread, calling a tick callback with each remaining
 * count and a finish callback when the count reaches zero. It also wraps this in a confirmation
 * dialog whose progress bar and text follow the count. The countdown starts as soon as it is
 * constructed, and cancel removes the pending step.
 */
package com.telroto.lightcontrol.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.library.R;

public class CountDownRunnable {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Consumer<Integer> tickListener;
    final Runnable          finishListener;
    int                     count;
    final Runnable controlRunnable = new Runnable() {
        @Override
        public void run() {
            // With count 3, tick(3), tick(2) and tick(1) run one second apart and finish runs one
            // second later; a starting count of 0 finishes at once, and a negative count calls
            // nothing.
            if (count > 0) {
                tickListener.accept(count);
            } else if (count == 0) {
                finishListener.run();
            }
            count--;
            // Once count drops below zero the step is not posted again, so nothing runs after
            // finish.
            if (count >= 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public CountDownRunnable(int count, Consumer<Integer> tickListener, Runnable finishListener) {
        this.count = count;
        this.tickListener = tickListener;
        this.finishListener = finishListener;
        handler.post(controlRunnable);
    }

    public CountDownRunnable(int count, Consumer<Integer> tickListener) {
        // Without a finish callback, the final step reports 0 through the tick callback.
        this(count, tickListener, () -> tickListener.accept(0));
    }

    public void cancel() {handler.removeCallbacks(controlRunnable);}

    public static MaterialDialog showCountDownDialog(Context context, int count,
                                                     int titleResId, int contentResId,
                                                     Runnable finishRunnable) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(titleResId)
                .content(contentResId, count)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog1, which) -> finishRunnable.run())
                .progress(false, count)
                .build();

        CountDownRunnable countDownRunnable = new CountDownRunnable(count, i -> {
            dialog.setProgress(i);
            dialog.setContent(contentResId, i);
        }, () -> {
            dialog.dismiss();
            finishRunnable.run();
        });
        // Any dismissal cancels the countdown, so after the dialog closes the timer can neither
        // update it nor call finishRunnable.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {countDownRunnable.cancel();}
        });
        dialog.show();
        return dialog;
    }
}
