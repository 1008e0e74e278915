/*
 * Stand-in for the ad SDK (an ad service, not to be had here): only the members that the ad
 * plug-in calls, with placeholder ads that show, so that the plug-in's code runs.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    final String appId;

    TTAdManager(String appId) {
        this.appId = appId;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    /** Asks for nothing: the placeholder ads need no permission. */
    public void requestPermissionIfNecessary(Context context) {
    }
}
