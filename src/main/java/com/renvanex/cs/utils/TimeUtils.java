/*
 * Time helpers: the clock in milliseconds, the same in whole seconds as a string, and a text to
 * the minute.
 */
package com.renvanex.cs.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The current time in seconds, as the server takes it.
     */
    public static String getTimeStamps() {
        // Integer division truncates, e.g. 12999 ms gives "12".
        return String.valueOf(getCurrentTimeMillis() / 1000);
    }

    public static String formatTime(long time) {
        // Uses the default time zone; a fresh SimpleDateFormat each call means no instance is
        // shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }
}
