package com.beldetix.endlessvibrator.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DeployUtil {
    /**
     * True for a debuggable build, as the installed application's flags say.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
