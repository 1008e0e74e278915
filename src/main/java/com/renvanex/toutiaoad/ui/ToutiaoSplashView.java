/*
 * Loads a splash ad into a container inside an inflated layout and reports each SDK event to
 * ToutiaoAdApi's callback with the SPLASHAD type. The constructor builds the view and starts the
 * load, so calling start is all a caller does. Both listener interfaces are implemented here, so
 * load results and ad interaction arrive at one object. Every ending path calls closeAd.
 */
package com.renvanex.toutiaoad.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvanex.toutiaoad.common.ResourceManger;
import com.renvanex.toutiaoad.common.TTAdManagerHolder;
import com.renvanex.toutiaoad.common.ToutiaoAdCallBack;
import com.renvanex.toutiaoad.common.ToutiaoAdToolUtils;
import com.renvanex.toutiaoad.common.ToutiaoConstants;
import com.renvanex.ymnsdk.util.Logger;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;

/**
 * Desc 开屏广告: laid over the activity's content, and taken away when the ad is skipped, ends or
 * fails.
 */
public class ToutiaoSplashView implements TTAdNative.SplashAdListener, TTSplashAd.AdInteractionListener {

    /**
     * The load timeout in milliseconds, passed to loadSplashAd; when it passes, onTimeout runs.
     */
    private static final int AD_TIME_OUT = 3000;

    private Activity activity;
    private View splashLayout;
    private ViewGroup container;

    /**
     * No reference is returned; the object is reached only as the listener given to loadSplashAd
     * and setSplashInteractionListener.
     */
    public static void start(Activity activity) {
        new ToutiaoSplashView(activity);
    }

    private ToutiaoSplashView(Activity activity) {
        this.activity = activity;
        // The layout is inflated with no parent, so its size comes from the MATCH_PARENT params
        // given to addContentView.
        splashLayout = LayoutInflater.from(activity)
                .inflate(ResourceManger.getId(activity, "R.layout.activity_toutiao_splash"), null);
        container = splashLayout.findViewById(ResourceManger.getId(activity, "R.id.toutiao_splash_container"));
        activity.addContentView(splashLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        displayAD();
    }

    private void displayAD() {
        String codeId = ToutiaoAdToolUtils.getMetaData(activity, ToutiaoConstants.SPLASH_AD_ID);
        Logger.e(codeId + "=========");
        // The code id comes from manifest meta-data, and the image size requested is 1080 by 1920.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        TTAdManagerHolder.get().createAdNative(activity).loadSplashAd(adSlot, this, AD_TIME_OUT);
        // onAdLoadApi is reported right after the request is sent, before any result arrives.
        ToutiaoAdApi.getCallBack().onAdLoadApi(ToutiaoAdCallBack.SPLASHAD);
    }

    @Override
    public void onError(int code, String message) {
        Logger.e("onError" + code + "==" + message);
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.SPLASHAD, "(" + code + "|" + message + ")");
        closeAd();
    }

    @Override
    public void onTimeout() {
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.SPLASHAD, "加载超时");
        closeAd();
    }

    @Override
    public void onSplashAdLoad(TTSplashAd ad) {
        // A load that delivers no ad, or an ad with no view, is reported like a failure and closes
        // the layout.
        if (ad == null || ad.getSplashView() == null) {
            ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.SPLASHAD, "加载失败");
            closeAd();
            return;
        }
        ToutiaoAdApi.getCallBack().onAdReady(ToutiaoAdCallBack.SPLASHAD);
        // The interaction listener is set before the view is added, so show, click, skip and
        // time-over events reach this object.
        ad.setSplashInteractionListener(this);
        container.addView(ad.getSplashView());
    }

    @Override
    public void onAdClicked(View view, int type) {
        ToutiaoAdApi.getCallBack().onADClicked(ToutiaoAdCallBack.SPLASHAD);
    }

    @Override
    public void onAdShow(View view, int type) {
        ToutiaoAdApi.getCallBack().onADPresent(ToutiaoAdCallBack.SPLASHAD);
    }

    @Override
    public void onAdSkip() {
        ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.SPLASHAD);
        closeAd();
    }

    @Override
    public void onAdTimeOver() {
        // A finished countdown reports completion and then dismissal, while a skip reports only
        // dismissal.
        ToutiaoAdApi.getCallBack().onCompletedAd(ToutiaoAdCallBack.SPLASHAD);
        ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.SPLASHAD);
        closeAd();
    }

    private void closeAd() {
        // The parent check makes repeated calls harmless, because after the first removal the
        // layout has no parent.
        ViewGroup parent = (ViewGroup) splashLayout.getParent();
        if (parent != null) {
            parent.removeView(splashLayout);
        }
    }
}
