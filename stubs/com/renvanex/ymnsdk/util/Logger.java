/* Stand-in for the plug-in host's logger: writes to the Android log. */
package com.renvanex.ymnsdk.util;

import android.util.Log;

public class Logger {

    public static void e(String msg) {
        Log.e("ymnsdk", msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
