// Stand-in for com.lazy.library.logging.Logcat (the Logcat logging library): forwards to
// android.util.Log.
package com.lazy.library.logging;

import android.content.Context;
import android.util.Log;

public class Logcat {
    private static final String TAG = "Logcat";

    public static void initialize(Context context) {
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
