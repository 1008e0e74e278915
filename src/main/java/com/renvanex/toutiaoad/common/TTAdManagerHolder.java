package com.renvanex.toutiaoad.common;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Initialises the ad SDK once, with the app id from the manifest meta-data, and hands out its
 * manager.
 */
public class TTAdManagerHolder {

    /**
     * Set only after TTAdSdk.init returns, so an init that throws is tried again on the next call.
     */
    private static boolean sInit;

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        // Only the first call initialises. Later calls do nothing, even with another context.
        if (!sInit) {
            TTAdSdk.init(context, ToutiaoAdToolUtils.getMetaData(context, ToutiaoConstants.APP_ID));
            sInit = true;
        }
    }
}
