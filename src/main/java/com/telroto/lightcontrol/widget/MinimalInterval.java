/*
 * Throttles work so that a submitted task runs at most once per interval on the main thread, and
 * only the latest task submitted during a wait is run. For example, with interval 500, run(A)
 * while idle runs A at once; run(B) then run(C) within 500 ms leaves only C, which runs at the 500
 * ms mark, and the next check finds nothing and clears busy.
 */
package com.telroto.lightcontrol.widget;

import android.os.Handler;
import android.os.Looper;

public class MinimalInterval {
    boolean        busy     = false;
    Handler        handler  = new Handler(Looper.getMainLooper());
    Runnable       runnable;
    final Runnable runnableCheck = new Runnable() {
        @Override
        public synchronized void run() {
            if (runnable != null) {
                runnable.run();
                runnable = null;
                handler.postDelayed(runnableCheck, interval);
            } else {
                busy = false;
            }
        }
    };

    final int interval;

    public MinimalInterval(int interval) {
        this.interval = interval;
    }

    public void run(Runnable runnable) {
        synchronized (runnableCheck) {
            this.runnable = runnable;
            if (!busy) {
                busy = true;
                handler.post(runnableCheck);
            }
        }
    }
}
