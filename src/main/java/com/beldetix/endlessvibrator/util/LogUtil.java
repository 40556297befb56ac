/*
 * Sends debug messages to Android's Log.d only while MainActivity.isDebugMode is true.
 */
package com.beldetix.endlessvibrator.util;

import android.util.Log;

import com.beldetix.endlessvibrator.MainActivity;

public class LogUtil {
    public static final void d(String tag, String message) {
        // The flag is read on each call, so changes apply immediately.
        if(MainActivity.isDebugMode) {
            Log.d(tag, message);
        }
    }
}
