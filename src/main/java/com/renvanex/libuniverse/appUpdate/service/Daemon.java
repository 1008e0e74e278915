/*
 * Schedules a repeating wakeup alarm on elapsed real time that starts the given service class. The
 * first run comes one interval from now, and every later run follows at the same interval.
 */
package com.renvanex.libuniverse.appUpdate.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class Daemon {

    /** An alarm that starts the service again every that many seconds. */
    public static void run(Service service, Class<? extends Service> cls, int seconds) {
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and FLAG_UPDATE_CURRENT make calls for the same class reuse one
        // PendingIntent, so AlarmManager replaces the earlier alarm instead of adding a second
        // one.
        PendingIntent intent = PendingIntent.getService(service, 0, new Intent(service, cls),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The long literal keeps the product from overflowing int for large second counts.
        long interval = seconds * 1000L;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                interval, intent);
    }
}
