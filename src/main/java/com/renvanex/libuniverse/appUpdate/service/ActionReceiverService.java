/*
 * Background service that starts UpdateService with a stored check URL. It runs this check on
 * every onStartCommand and every time the device is unlocked, using a receiver registered on the
 * application context. The URL is read from the "checkURLInfo" preferences under the app's current
 * version name. UpdateService is started only when it is not already among the running services.
 */
package com.renvanex.libuniverse.appUpdate.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class ActionReceiverService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        IntentFilter filter = new IntentFilter();
        // USER_PRESENT is sent after the device is unlocked
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // Registered dynamically on the application context, so it receives unlocks only while
        // this service lives; onDestroy removes it.
        getApplicationContext().registerReceiver(actionReceiver, filter);

        // Keeps this service restarted every 600 seconds through Daemon.
        Daemon.run(this, ActionReceiverService.class, 600);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        startService();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Exceptions from unregistering, such as a receiver that is not registered, are swallowed
        // so super.onDestroy still runs.
        try {
            if (actionReceiver != null) {
                getApplicationContext().unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public void startService() {
        String checkURL;
        PackageManager pm = getApplicationContext().getPackageManager();
        // When the version cannot be read, the lookup key stays "", so only a URL stored under ""
        // is found.
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences urlPreferences = getApplicationContext().getSharedPreferences("checkURLInfo",
                Context.MODE_PRIVATE);
        // Defaults to "" when nothing is stored for this version; UpdateService still receives the
        // extra.
        checkURL = urlPreferences.getString(versionName, "");

        if (!isServiceWork(getApplicationContext(), UpdateService.class.getName())) {
            Intent intent = new Intent(getApplicationContext(), UpdateService.class);
            intent.putExtra("checkURL", checkURL);
            getApplicationContext().startService(intent);
        }
    }

    /**
     * Looks at no more than the first 100 running services and requires both this app's package
     * and the exact class name to match.
     */
    public boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> myList = myManager
                .getRunningServices(100);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            String packageName = myList.get(i).service.getPackageName();
            if (packageName.equals(mContext.getPackageName()) && mName.equals(serviceName)) {
                isWork = true;
                break;
            }

        }
        return isWork;
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "\ufffd\u0575\ufffd\ufffd\u3ca5USER_PRESENT");

            //启动UpdateService
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                startService();
            }
        }
    };
    private final static String TAG = "ActionReceiverService";
}
