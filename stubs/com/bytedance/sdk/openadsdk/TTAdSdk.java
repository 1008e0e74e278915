/*
 * Stand-in for the ad SDK (an ad service, not to be had here): only the members that the ad
 * plug-in calls, with placeholder ads that show, so that the plug-in's code runs.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static TTAdManager manager;

    public static void init(Context context, String appId) {
        manager = new TTAdManager(appId);
    }

    /** Null until init. */
    public static TTAdManager getAdManager() {
        return manager;
    }
}
