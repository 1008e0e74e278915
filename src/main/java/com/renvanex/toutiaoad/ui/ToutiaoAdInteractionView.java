/*
 * Loads one interstitial ad through the ad SDK and passes each stage of its life to the callback
 * from ToutiaoAdApi.getCallBack(), tagged INTERSTIALAD. A static instance and a static loaded flag
 * are shared across calls. getInstance creates the instance, and its constructor starts the load
 * at once; later calls only report whether the ad is loaded or still loading. onInteractionAdLoad
 * stores the ad and sets the flag, and show then displays it on the UI thread. A load error, a
 * dismissal, or a show with no ad all call closeAd, which clears the static state so the next
 * getInstance starts a fresh load.
 */
package com.renvanex.toutiaoad.ui;

import android.app.Activity;

import com.renvanex.toutiaoad.common.TTAdManagerHolder;
import com.renvanex.toutiaoad.common.ToutiaoAdCallBack;
import com.renvanex.ymnsdk.util.Logger;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTInteractionAd;

/**
 * One object serves as both the load listener and the display listener, so load results and click,
 * show and dismiss events all arrive here.
 */
public class ToutiaoAdInteractionView implements TTAdNative.InteractionAdListener, TTInteractionAd.AdInteractionListener {

    private TTAdNative mTTAdNative;
    private Activity activity;
    private int x;
    private int y;
    private String appid;
    private TTInteractionAd ttInteractionAd;

    private ToutiaoAdInteractionView(Activity activity, String appid, String x, String y) {
        this.activity = activity;
        this.appid = appid;
        // Integer.valueOf throws NumberFormatException for a null or non-numeric x or y, and it
        // does so before any load is requested.
        this.x = Integer.valueOf(x);
        this.y = Integer.valueOf(y);
        initAd();
    }

    /**
     * This flag is true only between onInteractionAdLoad and closeAd, and getInstance reads it to
     * choose between onAdLoaded and onAdLoading.
     */
    private static boolean toutiaoInteractionAd_loadFlag = false;
    private static ToutiaoAdInteractionView showView;

    /**
     * The arguments are used only when no instance exists; while one exists they are ignored, and
     * the existing instance is returned after its state is reported.
     */
    public static ToutiaoAdInteractionView getInstance(Activity activity, String appid, String x, String y) {
        if (showView == null) {
            showView = new ToutiaoAdInteractionView(activity, appid, x, y);
        } else {
            if (toutiaoInteractionAd_loadFlag) {
                ToutiaoAdApi.getCallBack().onAdLoaded(ToutiaoAdCallBack.INTERSTIALAD);
            } else {
                ToutiaoAdApi.getCallBack().onAdLoading(ToutiaoAdCallBack.INTERSTIALAD);
            }
        }
        return showView;
    }

    private void initAd() {
        Logger.e("ToutiaoAdInteractionView initAd");
        // The native handle must exist before loadInteractionAd below, which is called on it.
        mTTAdNative = TTAdManagerHolder.get().createAdNative(activity);

        TTAdManagerHolder.get().requestPermissionIfNecessary(activity);


        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(appid)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(x, y)
                .build();

        //请求广告
        mTTAdNative.loadInteractionAd(adSlot, this);

        // onAdLoadApi means only that the request was sent; its result arrives later through
        // onError or onInteractionAdLoad.
        ToutiaoAdApi.getCallBack().onAdLoadApi(ToutiaoAdCallBack.INTERSTIALAD);


    }

    @Override
    public void onError(int i, String s) {
        Logger.e("ToutiaoAdInteractionView initAd" + i + "===" + s);
        // The reason has the form "(code|message)", so code 5 with message "x" gives "(5|x)".
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.INTERSTIALAD, "(" + i + "|" + s + ")");
        closeAd();
    }

    @Override
    public void onInteractionAdLoad(TTInteractionAd ttInteractionAd) {
        // The listener is registered before the ad is stored so that onAdShow, onAdClicked and
        // onAdDismiss on this object receive its events.
        ttInteractionAd.setAdInteractionListener(this);
        this.ttInteractionAd = ttInteractionAd;
        ToutiaoAdApi.getCallBack().onAdReady(ToutiaoAdCallBack.INTERSTIALAD);
        toutiaoInteractionAd_loadFlag = true;
    }

    @Override
    public void onAdClicked() {
        ToutiaoAdApi.getCallBack().onADClicked(ToutiaoAdCallBack.INTERSTIALAD);

    }

    @Override
    public void onAdShow() {
        ToutiaoAdApi.getCallBack().onADPresent(ToutiaoAdCallBack.INTERSTIALAD);

    }

    @Override
    public void onAdDismiss() {
        Logger.e("ToutiaoAdInteractionView onAdDismiss");
        ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.INTERSTIALAD);
        closeAd();
    }

    /**
     * The work is posted to the activity's UI thread; if no ad has loaded yet, it reports
     * onAdShowCheckFail and resets, so the caller must call getInstance again to reload.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Logger.e("ToutiaoAdInteractionView show");
                if (ttInteractionAd != null) {
                    ttInteractionAd.showInteractionAd(activity);
                } else {
                    Logger.e("重新加载");
                    ToutiaoAdApi.getCallBack().onAdShowCheckFail(ToutiaoAdCallBack.INTERSTIALAD);
                    closeAd();
                }
            }
        });
    }

    /**
     * This resets the shared static state, and the next getInstance builds a new instance; a
     * caller that still holds this one keeps an object with no ad.
     */
    public void closeAd() {
        toutiaoInteractionAd_loadFlag = false;
        showView = null;
        ttInteractionAd = null;
    }

}
