/*
 * Loads one express interstitial ad and shows it when show is called, using the same single shared
 * instance pattern as the other ad views. Every getInstance call first sets window flags so the
 * activity can appear over the lock screen and turn the screen on. The constructor requests one
 * ad, using x and y as both the express size and the image size. onNativeExpressAdLoad keeps the
 * first ad and marks it ready. show renders and displays it on the UI thread, and onAdDismiss and
 * onError report and reset through closeAd.
 */
package com.renvanex.toutiaoad.ui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.renvanex.toutiaoad.common.TTAdManagerHolder;
import com.renvanex.toutiaoad.common.ToutiaoAdCallBack;
import com.renvanex.ymnsdk.util.Logger;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

public class ToutiaoAdInteractionExpressView implements TTAdNative.NativeExpressAdListener, TTNativeExpressAd.AdInteractionListener {

    private static ToutiaoAdInteractionExpressView showView;
    /**
     * True from a successful onNativeExpressAdLoad until closeAd; getInstance reads it to choose
     * between onAdLoaded and onAdLoading.
     */
    private static boolean toutiaoInteractionAd_loadFlag = false;

    private TTAdNative mTTAdNative;
    private Activity activity;
    private String appid;/*广告ID*/
    private int x, y;
    private TTNativeExpressAd mTTAd;

    public static ToutiaoAdInteractionExpressView getInstance(Activity activity, String appid, String x, String y){
        // The flags are added on every call, even when an existing instance is returned, and
        // nothing here clears them.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (showView == null) {
            showView = new ToutiaoAdInteractionExpressView(activity,appid, x,y);

        } else {
            if (toutiaoInteractionAd_loadFlag) {//广告已加载完成
                ToutiaoAdApi.getCallBack().onAdLoaded(ToutiaoAdCallBack.EXPRESS_INTERSTIALAD);
            } else {//广告正在加载
                ToutiaoAdApi.getCallBack().onAdLoading(ToutiaoAdCallBack.EXPRESS_INTERSTIALAD);
            }
        }
        return showView;
    }
    private ToutiaoAdInteractionExpressView(Activity activity,String appid, String x, String y) {
        this.activity = activity;
        this.appid = appid;
        // Integer.valueOf throws on non-numeric x or y, so no instance is stored.
        this.x = Integer.valueOf(x);
        this.y = Integer.valueOf(y);
        initAd();
    }

    private void initAd(){
        Logger.e("ToutiaoAdInteractionExpressView initAd");
        mTTAdNative = TTAdManagerHolder.get().createAdNative(activity);
        TTAdManagerHolder.get().requestPermissionIfNecessary(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(appid)
                .setSupportDeepLink(true)
                .setAdCount(1)//请求广告数量
                .setExpressViewAcceptedSize(x, y)
                .setImageAcceptedSize(x, y)
                .build();
        Logger.e("ToutiaoAdInteractionExpressView","到了");
        // The load is asynchronous; the result arrives in onError or onNativeExpressAdLoad.
        mTTAdNative.loadInteractionExpressAd(adSlot, this);
        ToutiaoAdApi.getCallBack().onAdLoadApi(ToutiaoAdCallBack.EXPRESS_INTERSTIALAD);
    }

    @Override
    public void onError(int i, String s) {
        Logger.e("ToutiaoAdInteractionExpressView onError"+i+"==="+s);
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.EXPRESS_INTERSTIALAD, "(" + i +"|"+s+")");
        closeAd();
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        // A null or empty list returns without any callback and leaves the flag false, so
        // getInstance keeps reporting onAdLoading for this instance.
        if (list == null || list.size() == 0) {
            return;
        }

        mTTAd = list.get(0);
        mTTAd.setExpressInteractionListener(this);
        // onAdReady runs before the flag is set, the same order the other ad views use.
        ToutiaoAdApi.getCallBack().onAdReady(ToutiaoAdCallBack.EXPRESS_INTERSTIALAD);
        toutiaoInteractionAd_loadFlag = true;
    }

    @Override
    public void onAdClicked(View view, int i) {
        Logger.e("点击了");
        ToutiaoAdApi.getCallBack().onADClicked(ToutiaoAdCallBack.EXPRESS_INTERSTIALAD);
    }

    @Override
    public void onAdShow(View view, int i) {
        Logger.e("显示成功");
        ToutiaoAdApi.getCallBack().onADPresent(ToutiaoAdCallBack.EXPRESS_INTERSTIALAD);
    }

    @Override
    public void onRenderSuccess(View view, float v, float v1) {
        // Render results are only logged; show does not wait for onRenderSuccess before it calls
        // the display method.
        Logger.e("渲染成功");
    }

    @Override
    public void onRenderFail(View view, String s, int i) {
        Logger.e("渲染失败");
    }

    @Override
    public void onAdDismiss() {
        Logger.e("ToutiaoAdInteractionExpressView onAdDismiss");
        ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.EXPRESS_INTERSTIALAD);
        closeAd();
    }

    public void show() {
        // All the work is posted to the UI thread, and render is called before
        // showInteractionExpressAd each time.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.e("ToutiaoAdInteractionExpressView show");
                if (mTTAd != null){
                    mTTAd.render();
                    mTTAd.showInteractionExpressAd(activity);
                }else {
                    Logger.e("重新加载");
                    // Calling show before the ad has loaded reports onAdShowCheckFail and clears
                    // the shared instance, so a later getInstance starts a new request.
                    ToutiaoAdApi.getCallBack().onAdShowCheckFail(ToutiaoAdCallBack.EXPRESS_INTERSTIALAD);
                    closeAd();
                }
            }
        });

    }
    public void closeAd(){
        // Only shared state is cleared here; a dialog that is already on screen is not touched.
        toutiaoInteractionAd_loadFlag = false;
        showView = null;
        mTTAd = null;
    }


}
