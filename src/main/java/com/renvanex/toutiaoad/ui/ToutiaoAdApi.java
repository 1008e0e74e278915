/*
 * Serves as a static entry point for each ad kind and keeps one callback that every ad view reads
 * through getCallBack. For most kinds a start or load method builds the view through its
 * getInstance and stores it in a static field. The show method then delegates only while that
 * field is non-null, and the close method calls closeAd and clears the field, so a second close
 * does nothing. Native vertical video and splash only forward to a static start method and keep no
 * state here. setCallBack has to be called before any start or load, because the views call the
 * callback without checking it.
 */
package com.renvanex.toutiaoad.ui;

import android.app.Activity;

import com.renvanex.toutiaoad.common.ToutiaoAdCallBack;

/**
 * Desc 头条广告接口
 * loadAd api请求广告
 * showAd 展示广告
 * closeAd 关闭广告
 */

public class ToutiaoAdApi {
    //callback sdk返回数据
    private static ToutiaoAdCallBack callBack;
    /**
     * ToutiaoAdBannerExpressView calls methods on getCallBack() directly, so loading before this
     * is set throws NullPointerException at the first event.
     */
    public static void setCallBack(ToutiaoAdCallBack callBack) {
        ToutiaoAdApi.callBack = callBack;
    }

    public static ToutiaoAdCallBack getCallBack() {
        return callBack;
    }

    //普通的banner =================================================================================================
    private static ToutiaoAdBannerView bannerView;
    /**
     * 普通的banner
     * 加载广告数据
     * 无返回值
     */
    public static void startBannerAdView(Activity context, String appid, String position, String x, String y, String imgWidth, String imgHeight){
        // Overwrites any earlier reference without closing that view.
        bannerView = ToutiaoAdBannerView.getInstance(context, appid, position, x, y, imgWidth, imgHeight);
    }

    /**
     * 普通的banner
     * 关闭广告
     * 无返回值
     */
    public static void closeBannerAdView() {
        // After the field is cleared, a later close does nothing until the next start.
        if (bannerView!=null){
            bannerView.closeAd();
            bannerView=null;
        }
    }
    //普通的banner =================================================================================================
    //信息流Banner =================================================================================================
    private static ToutiaoAdBannerExpressView bannerExpressView;
    /**
     * 信息流banner
     * 加载广告数据
     * 无返回值
     */
    public static void loadBannerExpressAdView(Activity context, String appid, String position, String x, String y, String imgWidth, String imgHeight){
        // ToutiaoAdBannerExpressView.getInstance reuses its live instance, so a second load before
        // a close sends no new request and only reports onAdLoaded or onAdLoading.
        bannerExpressView = ToutiaoAdBannerExpressView.getInstance(context, appid, position, x, y, imgWidth, imgHeight);
    }
    /**
     * 信息流banner
     * 展示广告
     * 无返回值
     */
    public static void showBannerExpressAdView() {
        // If the view's load result has not arrived yet, showAd reports onAdShowCheckFail and
        // closes the view, though this field keeps pointing at it.
        if (bannerExpressView!=null){
            bannerExpressView.showAd();
        }
    }
    /**
     * 信息流banner
     * 关闭广告
     * 无返回值
     */
    public static void closeBannerExpressAdView() {
        if (bannerExpressView!=null){
            // closeAd also clears the view's own static instance, so the next load builds a fresh
            // window and request.
            bannerExpressView.closeAd();
            bannerExpressView=null;
        }
    }
    //信息流Banner =================================================================================================

   //横屏激励视频 ================================================================================================
    private static ToutiaoAdHorizontalRewardVideoView horizontalRewardVideoView;
    /**
     * 横版激励型视频广告
     * 加载广告数据
     * 无返回值
     */
    public static void startHorizontalRewardVideoAdView(Activity context, String appid, String rewardName, String x, String y,String rewardAmount, String userID, String mediaExtra){
        // Replaces any stored horizontal reward view without closing it first.
        horizontalRewardVideoView = ToutiaoAdHorizontalRewardVideoView.getInstance(context, appid, rewardName, x, y, rewardAmount, userID, mediaExtra);
    }
    /**
     * 横版激励型视频广告
     * 展示广告
     * 无返回值
     */
    public static void showHorizontalRewardVideoAd() {
        // Does nothing when there was no start, or when a close came after it.
        if (horizontalRewardVideoView != null) {
            horizontalRewardVideoView.showAd();
        }
    }
    /**
     * 横屏激励视频
     * 关闭广告
     * 无返回值
     */
    public static void closeHorizontalRewardvideo() {
        if (horizontalRewardVideoView !=null){
            horizontalRewardVideoView.closeAd();
            horizontalRewardVideoView =null;
        }
    }
    //横屏激励视频 ================================================================================================
        //竖屏激励视频 ================================================================================================
        private static ToutiaoAdVerticalRewardVideoView verticalRewardVideoView;
        /**
         * 竖版激励型视频广告
         * 加载广告数据
         * 无返回值
         */
        public static void startVerticalRewardVideoAdView(Activity context, String appid, String rewardName, String x, String y,String rewardAmount, String userID, String mediaExtra){
            // Replaces any stored vertical reward view without closing it first.
            verticalRewardVideoView = ToutiaoAdVerticalRewardVideoView.getInstance(context, appid, rewardName, x, y, rewardAmount, userID, mediaExtra);
        }
        /**
         * 竖版激励型视频广告
         * 展示广告
         * 无返回值
         */
        public static void showVerticalRewardVideoAd() {
            if (verticalRewardVideoView != null) {
                verticalRewardVideoView.showAd();
            }
        }
        /**
         * 竖版激励型视频广告
         * 关闭广告
         * 无返回值
         */
        public static void closeVerticalRewardvideo() {
            // Clearing the field makes later show and close calls no-ops until the next start.
            if (verticalRewardVideoView !=null){
                verticalRewardVideoView.closeAd();
                verticalRewardVideoView =null;
            }
        }
    //竖屏激励视频 ================================================================================================
    // 竖屏视频 ================================================================================================

    /**
     * 竖屏视频
     * 加载广告数据
     * 无返回值
     */
    public static void startNativeVerticalVideoView(Activity context, String adPositionId, String x, String y, String count){
        // Nothing is stored, so this class offers no show or close for this ad kind.
        ToutiaoNativeVerticalVideoActivity.start(context, adPositionId, x, y, count);
    }
    // 竖屏视频 ================================================================================================
        //互动广告==================================================================================================
        private static ToutiaoAdInteractionView interactionView;
        /**
         * 互动广告
         * 加载广告数据
         * 无返回值
         */
        public static void startInteraction(Activity context, String appid, String x, String y){
            // Replaces any stored interaction view without closing it first.
            interactionView = ToutiaoAdInteractionView.getInstance(context, appid, x, y);
        }
        /**
         * 互动广告
         * 展示广告
         * 无返回值
         */
        public static void showInteraction() {
            if (interactionView != null) {
                // Interaction views expose show() rather than showAd().
                interactionView.show();
            }
        }
        /**
         * 互动广告
         * 关闭广告
         * 无返回值
         */
        public static void closeInteraction() {
            if (interactionView !=null){
                interactionView.closeAd();
                interactionView =null;
            }
        }
    //互动广告==================================================================================================
    //信息流互动广告==================================================================================================
    private static ToutiaoAdInteractionExpressView interactionExpressView;
    /**
     * 信息流互动广告
     * 加载广告数据
     * 无返回值
     */
    public static void loadExpressInteraction(Activity context, String appid, String x, String y){
        // Replaces any stored express interaction view without closing it first.
        interactionExpressView = ToutiaoAdInteractionExpressView.getInstance(context, appid, x, y);
    }
    /**
     * 信息流互动广告
     * 展示广告
     * 无返回值
     */
    public static void showExpressInteraction() {
        if (interactionExpressView != null) {
            interactionExpressView.show();
        }
    }
    /**
     * 信息流互动广告
     * 关闭广告
     * 无返回值
     */
    public static void closeExpressInteraction() {
        if (interactionExpressView !=null){
            interactionExpressView.closeAd();
            interactionExpressView =null;
        }
    }
    //信息流互动广告==================================================================================================
    //开屏广告
    /**
     * 开屏广告
     * 无返回值
     */
    public static void startSplash(Activity activity){
        // Keeps no reference, so this class has no show or close for splash.
        ToutiaoSplashView.start(activity);
    }
    //开屏广告
}
