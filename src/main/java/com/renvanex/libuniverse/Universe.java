/*
 * Static holder for the application context and the app-update helper. getContext prefers the
 * context from onCreate and falls back to one set by a service, so code running without onCreate,
 * or after onDestroy cleared it, still gets a context. initAppUpdate builds an UpdateUtils from
 * that context, initialises it and checks for updates; onDestroy releases it.
 */
package com.renvanex.libuniverse;

import android.content.Context;
import android.util.Log;

import com.renvanex.libuniverse.appUpdate.utils.UpdateListener;
import com.renvanex.libuniverse.appUpdate.utils.UpdateUtils;

public class Universe {

    private static Context sContext = null;
    private static UpdateUtils sUpdateUtils;
    private static Context sServiceContext = null;

    public static void setServiceContext(Context context) {
        sServiceContext = context;
    }

    public static Context getContext() {
        // Returns null if neither onCreate nor setServiceContext has been called.
        return sContext == null ? sServiceContext : sContext;
    }

    public static void onCreate(Context context) {
        sContext = context;
        Helper.init(context);
    }

    public static void onDestroy() {
        if (sUpdateUtils != null) {
            sUpdateUtils.onDestroy();
            sUpdateUtils = null;
        }
        sContext = null;
    }

    /**
     * Calling this again replaces sUpdateUtils without calling onDestroy on the previous instance.
     */
    public static void initAppUpdate(){
        sUpdateUtils = new UpdateUtils(getContext(), sUpdateUtilsEventListener);
        sUpdateUtils.init();
        sUpdateUtils.checkUpdate();
    }


    /**
     * Only logs button clicks and patch status; it takes no action on them.
     */
    private static UpdateListener sUpdateUtilsEventListener = new UpdateListener() {
        @Override
        public void onButtonClick(int type) {
            Log.i("MainActivity", "onButtonClick type = " + type);
        }

        @Override
        public void onPatchApkStatus(String version, int type) {
            Log.i("MainActivity", "onPatchApkStatus version = " + version + " type = " + type);
        }
    };
}
