/*
 * Creates the ad SDK's native handle and asks for permissions, holding the result in a static
 * single instance; no ad request is made. The constructor uses only the activity and ignores every
 * other argument. A later getInstance call reports onAdReady with NATIVE_INTERACTION and returns
 * the same instance, which nothing here ever clears.
 */
package com.renvanex.toutiaoad.ui;

import android.app.Activity;

import com.renvanex.toutiaoad.common.TTAdManagerHolder;
import com.renvanex.toutiaoad.common.ToutiaoAdCallBack;
import com.bytedance.sdk.openadsdk.TTAdNative;

public class ToutiaoAdNativeInteractionView {

    private TTAdNative mTTAdNative;
    private Activity activity;
    private static ToutiaoAdNativeInteractionView showView;

    private ToutiaoAdNativeInteractionView(Activity activity, String appid, String rewardName, String x, String y, String rewardAmount, String userID, String mediaExtra) {
        this.activity = activity;
        initAd();
    }

    /**
     * The arguments matter only on the first call, and even then only activity is used.
     */
    public static ToutiaoAdNativeInteractionView getInstance(Activity activity, String appid, String rewardName, String x, String y, String rewardAmount, String userID, String mediaExtra) {
        if (showView == null) {
            showView = new ToutiaoAdNativeInteractionView(activity, appid, rewardName, x, y, rewardAmount, userID, mediaExtra);
        } else {
            ToutiaoAdApi.getCallBack().onAdReady(ToutiaoAdCallBack.NATIVE_INTERACTION);
        }
        return showView;
    }

    private void initAd() {

        mTTAdNative = TTAdManagerHolder.get().createAdNative(activity);

        TTAdManagerHolder.get().requestPermissionIfNecessary(activity);

    }

}
