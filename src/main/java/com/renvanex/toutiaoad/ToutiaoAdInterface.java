/*
 * Exposes ad operations to the plugin framework as functions registered by name through
 * @YFunction, and forwards each call to static methods of ToutiaoAdApi. Load and start functions
 * pass getActivity() plus an ad id. The id is read from app metadata through
 * ToutiaoAdToolUtils.getMetaData under a ToutiaoConstants key, or taken directly from an appid
 * argument in the overloads that have one. Position, coordinates, sizes and counts are passed on
 * as unparsed strings. onInit registers callBack with ToutiaoAdApi and initialises
 * TTAdManagerHolder; callBack then turns each ad event into a sendResult call with a 79000-series
 * action code and a string payload.
 */
package com.renvanex.toutiaoad;

import android.content.Context;

import com.renvanex.toutiaoad.common.TTAdManagerHolder;
import com.renvanex.toutiaoad.common.ToutiaoAdCallBack;
import com.renvanex.toutiaoad.common.ToutiaoAdToolUtils;
import com.renvanex.toutiaoad.common.ToutiaoConstants;
import com.renvanex.toutiaoad.ui.ToutiaoAdApi;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.util.Logger;

@SuppressWarnings("unused")
@YPlugin(
        strategy = YPlugin.Policy.FORCE,
        entrance = YPlugin.Entrance.ACTIVITY
)
public class ToutiaoAdInterface extends YmnPluginWrapper {

    private static final String START_BANNER = "start_toutiao_banner_ad";
    private static final String START_DOWNLOAD_BANNER = "start_toutiao_download_banner_ad";
    private static final String START_LANDINGPAGE_BANNER = "start_toutiao_landingpage_banner_ad";
    private static final String CLOSE_BANNER = "close_toutiao_banner_ad";
    private static final String LOAD_BANNER_EXPRESS = "load_toutiao_banner_express_ad";
    private static final String SHOW_BANNER_EXPRESS = "show_toutiao_banner_express_ad";
    private static final String CLOSE_BANNER_EXPRESS = "close_toutiao_banner_express_ad";
    private static final String SHOW_TOUTIAO_VERTICAL_REWARDVIDEO_AD = "show_toutiao_vertical_rewardvideo_ad";
    private static final String CLOSE_TOUTIAO_VERTICAL_REWARDVIDEO_AD = "close_toutiao_vertical_rewardvideo_ad";
    private static final String LOAD_TOUTIAO_VERTICAL_REWARDVIDEO_AD = "load_toutiao_vertical_rewardvideo_ad";
    private static final String SHOW_TOUTIAO_HORIZONTAL_REWARDVIDEO_AD = "show_toutiao_horizontal_rewardvideo_ad";
    private static final String CLOSE_TOUTIAO_HORIZONTAL_REWARDVIDEO_AD = "close_toutiao_horizontal_rewardvideo_ad";
    private static final String LOAD_TOUTIAO_HORIZONTAL_REWARDVIDEO_AD = "load_toutiao_horizontal_rewardvideo_ad";
    private static final String LOAD_TOUTIAO_NATIVE_VERTICAL_VIDEO_AD = "load_toutiao_native_vertical_video_ad";
    private static final String START_SPLASH = "start_toutiao_splash_ad";
    private static final String SHOW_TOUTIAO_VIDEO_AD = "show_toutiao_video_ad";
    private static final String START_TOUTIAO_VIDEO_AD = "start_toutiao_video_ad";

    /**
     * LOAD_INTERSTITIAL is shared by two overloads below: one reads the id from metadata, the
     * other takes appid as its first argument.
     */
    private static final String LOAD_INTERSTITIAL = "load_toutiao_interstitial_ad";
    private static final String SHOW_INTERSTITIAL = "show_toutiao_interstitial_ad";
    private static final String CLOSE_INTERSTITIAL = "close_toutiao_interstitial_ad";

    //模板个性化弹窗相关
    private static final String LOAD_INTERSTITIAL_EXPRESS = "load_toutiao_interstitial_express_ad";
    private static final String SHOW_INTERSTITIAL_EXPRESS = "show_toutiao_interstitial_express_ad";
    private static final String CLOSE_INTERSTITIAL_EXPRESS = "close_toutiao_interstitial_express_ad";

    private static final String START_NATIVE = "start_toutiao_naitve_ad";
    private static final String END_NATIVE = "close_toutiao_naitve_ad";
    private static final String SHOW_NATIVE = "show_toutiao_naitve_ad";

    /**
     * Shared static timeout, written only by the one-argument show functions for both
     * orientations. It holds -1 until one of them runs, and a parsed value stays in place for
     * every later show, whatever the orientation.
     */
    public static int timeOut = -1;


    /**
     * These are the action codes callBack passes as the first argument of sendResult, one code per
     * callback method. They run consecutively from 79000 to 79011, so the receiver can tell each
     * event kind apart by the number alone.
     */
    private static final int TOUTIAO_AD_CLICK_ACTION = 79000;
    private static final int TOUTIAO_AD_CLOSE_ACTION = 79001;
    private static final int TOUTIAO_AD_ERROR_ACTION = 79002;
    private static final int TOUTIAO_AD_SHOW_ACTION = 79003;
    private static final int TOUTIAO_AD_READY_ACTION = 79004;//广告准备就绪回调
    private static final int TOUTIAO_AD_COMPLETE_ACTION = 79005;//广告播放结束回调
    private static final int TOUTIAO_AD_VERIFY_ACTION = 79006;//发放奖励校验回调
    private static final int TOUTIAO_AD_LOADED_ACTION = 79007;//广告的已加载过
    private static final int TOUTIAO_AD_LOADING_ACTION = 79008;//广告的正在加载中
    private static final int TOUTIAO_AD_LOAD_API_ACTION = 79009;//广告的调起加载api
    private static final int TOUTIAO_AD_CHECK_FAIL_ACTION = 79010;//广告的显示校验失败
    private static final int TOUTIAO_AD_SHOW_API_ACTION = 79011;//广告的显示api调用


    @Override
    public void onInit(Context context) {
        // The base init runs first. Then callBack is installed into ToutiaoAdApi, and
        // TTAdManagerHolder is initialised with the application context rather than the context
        // passed in.
        super.onInit(context);
        //设置广告事件监听
        ToutiaoAdApi.setCallBack(callBack);
        //穿山甲广告初始化
        TTAdManagerHolder.init(context.getApplicationContext());
    }

    @YFunction(name = START_BANNER)
    public void startBanner(String position,String x,String y, String imgWidth, String imgHeight){
        // BANNER_AD_ID selects the ad id. The remaining five arguments go to startBannerAdView
        // unchanged and unparsed, in the same order.
        Logger.e("startBanner,x=="+x+"y=="+y);
        ToutiaoAdApi.startBannerAdView(getActivity(), ToutiaoAdToolUtils.getMetaData(getActivity(),ToutiaoConstants.BANNER_AD_ID),
                position,x,y, imgWidth, imgHeight);
    }

    @YFunction(name = CLOSE_BANNER)
    public void closeBanner(){
        Logger.e("closeBanner");
        ToutiaoAdApi.closeBannerAdView();
    }

    @YFunction(name = LOAD_BANNER_EXPRESS)
    public void loadBannerExpress(String position,String x,String y, String imgWidth, String imgHeight){
        Logger.e("loadBannerExpress,x=="+x+"y=="+y);
        // The express banner load uses EXPRESS_BANNER_AD_ID and the same five layout strings as
        // startBanner, but calls loadBannerExpressAdView.
        ToutiaoAdApi.loadBannerExpressAdView(getActivity(), ToutiaoAdToolUtils.getMetaData(getActivity(),ToutiaoConstants.EXPRESS_BANNER_AD_ID),
                position,x,y, imgWidth, imgHeight);
    }

    @YFunction(name = SHOW_BANNER_EXPRESS)
    public void showBannerExpress(){
        // Takes no arguments and logs nothing, unlike the close call below it.
        ToutiaoAdApi.showBannerExpressAdView();
    }

    @YFunction(name = CLOSE_BANNER_EXPRESS)
    public void closeBannerExpress(){
        Logger.e("closeBannerExpress");
        ToutiaoAdApi.closeBannerExpressAdView();
    }


    @YFunction(name = START_DOWNLOAD_BANNER)
    public void startDownloadBanner(String position,String x,String y, String imgWidth, String imgHeight){
        Logger.e("startDownloadBanner,x=="+x+"y=="+y );
        // This is the same startBannerAdView call as startBanner; only the metadata key differs,
        // here DOWNLOAD_BANNER_AD_ID.
        ToutiaoAdApi.startBannerAdView(getActivity(), ToutiaoAdToolUtils.getMetaData(getActivity(),ToutiaoConstants.DOWNLOAD_BANNER_AD_ID),
                position,x,y,imgWidth,imgHeight);
    }

    @YFunction(name = START_LANDINGPAGE_BANNER)
    public void startLandingpageBanner(String position,String x,String y, String imgWidth, String imgHeight){
        Logger.e("startLandingpageBanner,x=="+x+"y=="+y );
        // Same path as startBanner, with LANDINGPAGE_BANNER_AD_ID as the metadata key.
        ToutiaoAdApi.startBannerAdView(getActivity(), ToutiaoAdToolUtils.getMetaData(getActivity(),ToutiaoConstants.LANDINGPAGE_BANNER_AD_ID),
                position,x,y,imgWidth,imgHeight);
    }

    @YFunction(name = LOAD_TOUTIAO_HORIZONTAL_REWARDVIDEO_AD)
    public void loadHorizontalRewardvideo(String x,
                                          String y,String rewardName,String rewardAmount,String userID,String mediaExtra) {
        // The signature takes x and y before rewardName, but the call below passes rewardName
        // first and then x and y. The request is posted with runOnUiThread, so it runs on the
        // activity's UI thread.
        Logger.e("loadHorizontalRewardvideo,x==,rewardName=="+rewardName+",rewardAmount"+rewardAmount
                +",userid"+userID+",mediaExtra"+mediaExtra);
        //在UI线程中加载
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToutiaoAdApi.startHorizontalRewardVideoAdView(getActivity(), ToutiaoAdToolUtils.getMetaData(getActivity(),ToutiaoConstants.REWARDVIDEO_HORIZONTAL_AD_ID),
                        rewardName,x,y,rewardAmount, userID,mediaExtra);
            }
        });
    }

    @YFunction(name = LOAD_TOUTIAO_HORIZONTAL_REWARDVIDEO_AD)
    public void loadHorizontalRewardvideo(String appid,String x,
                                          String y,String rewardName,String rewardAmount,String userID,String mediaExtra) {
        // This seven-argument overload shares its registered name with the one above. It uses
        // appid directly as the ad id instead of reading metadata, and it calls ToutiaoAdApi on
        // the caller's thread without runOnUiThread.
        Logger.e("loadHorizontalRewardvideo,appid=="+appid+",x==,rewardName=="+rewardName+",rewardAmount"+rewardAmount
                +",userid"+userID+",mediaExtra"+mediaExtra);

        ToutiaoAdApi.startHorizontalRewardVideoAdView(getActivity(),
                appid,rewardName,x,y,rewardAmount, userID,mediaExtra);

    }
    @YFunction(name = SHOW_TOUTIAO_HORIZONTAL_REWARDVIDEO_AD)
    public void showHorizontalRewardvideo(){
        Logger.e("showHorizontalRewardvideo");
        // Shows the horizontal reward video without touching timeOut, so any value a previous
        // one-argument call stored stays in place.
        ToutiaoAdApi.showHorizontalRewardVideoAd();
    }
    @YFunction(name = SHOW_TOUTIAO_HORIZONTAL_REWARDVIDEO_AD)
    public void showHorizontalRewardvideo(String timeout){
        Logger.e("showHorizontalRewardvideo");
        // Integer.parseInt throws NumberFormatException on a non-numeric or null string, before the
        // show call runs.
        timeOut = Integer.parseInt(timeout);
        // Only runs after the parse succeeds; for example, "30" sets timeOut to 30 and then shows
        // the ad.
        ToutiaoAdApi.showHorizontalRewardVideoAd();
    }

    @YFunction(name = CLOSE_TOUTIAO_HORIZONTAL_REWARDVIDEO_AD)
    public void closeHorizontalRewardvideo(){
        Logger.e("closeHorizontalRewardvideo");
        // The close call takes no ad id; it acts on whatever horizontal reward video ToutiaoAdApi
        // is handling.
        ToutiaoAdApi.closeHorizontalRewardvideo();

    }

    @YFunction(name = LOAD_TOUTIAO_VERTICAL_REWARDVIDEO_AD)
    public void loadVerticalRewardvideo(String rewardName,String x,
                                        String y,String rewardAmount,String userID,String mediaExtra) {
        Logger.e("loadVerticalRewardvideo,x=="+x+"y=="+y+",rewardName=="+rewardName+",rewardAmount"+rewardAmount
                +",userid"+userID+",mediaExtra"+mediaExtra);
        // Unlike the horizontal load, rewardName comes first in both the signature and the call.
        // The request reads REWARDVIDEO_VERTICAL_AD_ID and is not posted to the UI thread.
        ToutiaoAdApi.startVerticalRewardVideoAdView(getActivity(), ToutiaoAdToolUtils.getMetaData(getActivity(),ToutiaoConstants.REWARDVIDEO_VERTICAL_AD_ID),
                rewardName,x,y,rewardAmount, userID,mediaExtra);
    }

    @YFunction(name = SHOW_TOUTIAO_VERTICAL_REWARDVIDEO_AD)
    public void showVerticalRewardvideo(){
        Logger.e("showVerticalRewardvideo");
        ToutiaoAdApi.showVerticalRewardVideoAd();
    }
    @YFunction(name = SHOW_TOUTIAO_VERTICAL_REWARDVIDEO_AD)
    public void showVerticalRewardvideo(String timeout){
        Logger.e("showVerticalRewardvideo");
        // This parse step matches the horizontal version: a non-numeric or null timeout throws
        // before the show call. The value goes into the same timeOut field that the horizontal
        // show writes.
        timeOut = Integer.parseInt(timeout);
        ToutiaoAdApi.showVerticalRewardVideoAd();
    }

    @YFunction(name = CLOSE_TOUTIAO_VERTICAL_REWARDVIDEO_AD)
    public void closeVerticalRewardvideo(){
        Logger.e("closeVerticalRewardvideo");
        ToutiaoAdApi.closeVerticalRewardvideo();

    }

    @YFunction(name = LOAD_TOUTIAO_NATIVE_VERTICAL_VIDEO_AD)
    public void LoadNativeVerticalVideo(String x,String y,String count) {
        Logger.e("LoadNativeVerticalVideo,x=="+x+"y=="+y+",count=="+count);
        // count is forwarded as a string; it is not parsed or range-checked here.
        ToutiaoAdApi.startNativeVerticalVideoView(getActivity(), ToutiaoAdToolUtils.getMetaData(getActivity(),ToutiaoConstants.NATIVE_VERTICALVIDEO_AD_ID),
                x,y,count);
    }

    @YFunction(name = LOAD_INTERSTITIAL)
    public void loadInterstitialAd(String x, String y) {
        Logger.e("loadInterstitialAd");
        //在UI线程中加载
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread. The ad id is read from INTERACTION_AD_ID, while x and y
                // pass through unchanged.
                ToutiaoAdApi.startInteraction(getActivity(), ToutiaoAdToolUtils.getMetaData(getActivity(),ToutiaoConstants.INTERACTION_AD_ID),
                        x,y);
            }
        });
    }

    @YFunction(name = LOAD_INTERSTITIAL)
    public void loadInterstitialAd(String appid, String x, String y) {
        Logger.e("loadInterstitialAdappid=="+appid);
        // The appid overload calls startInteraction directly on the caller's thread, with no
        // metadata lookup.
        ToutiaoAdApi.startInteraction(getActivity(), appid,
                x,y);
    }

    @YFunction(name = SHOW_INTERSTITIAL)
    public void showInterstitialAd() {
        Logger.e("showInterstitialAd");
        // Show and close take no arguments; the ad id chosen at load time is not passed again.
        ToutiaoAdApi.showInteraction();

    }

    @YFunction(name = CLOSE_INTERSTITIAL)
    public void closeInterstitialAd() {
        Logger.e("closeInterstitialAd");
        ToutiaoAdApi.closeInteraction();
    }


    //个性化模板插屏相关
    @YFunction(name = LOAD_INTERSTITIAL_EXPRESS)
    public void loadExpressInterstitialAd(String x, String y) {
        // The express interstitial load reads INTERSTITIAL_EXPRESS_AD_ID and, like the
        // metadata-based interstitial load, posts the request to the UI thread.
        Logger.e("个性化loadInterstitialAd");
        //在UI线程中加载
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToutiaoAdApi.loadExpressInteraction(getActivity(), ToutiaoAdToolUtils.getMetaData(getActivity(),ToutiaoConstants.INTERSTITIAL_EXPRESS_AD_ID),
                        x,y);
            }
        });
    }

    @YFunction(name = SHOW_INTERSTITIAL_EXPRESS)
    public void showExpressInterstitialAd() {

        // Neither the express show nor the express close logs anything, unlike the plain
        // interstitial functions.
        ToutiaoAdApi.showExpressInteraction();

    }

    @YFunction(name = CLOSE_INTERSTITIAL_EXPRESS)
    public void closeExpressInterstitialAd() {

        ToutiaoAdApi.closeExpressInteraction();
    }


    @YFunction(name = START_SPLASH)
    public void startSplash() {
        Logger.e("startSplash");
        // The splash call receives only the activity; no ad id or layout value is passed from
        // here.
        ToutiaoAdApi.startSplash(getActivity());
    }


    //给头条留的callback
    private ToutiaoAdCallBack callBack = new ToutiaoAdCallBack() {
        // Each callback logs, then forwards to sendResult with its own action code. whichAd is
        // sent exactly as ToutiaoAdApi reported it.
        @Override
        public void onADClicked(String whichAd) {
            Logger.e("onADClicked,whichAd==" + whichAd);
            sendResult(TOUTIAO_AD_CLICK_ACTION, whichAd);

        }

        @Override
        public void onADDismissed(String whichAd) {
            Logger.e("onADDismissed,whichAd==" + whichAd);
            sendResult(TOUTIAO_AD_CLOSE_ACTION, whichAd);
        }

        @Override
        public void onNoAD(String whichAd, String errMessage) {
            Logger.e("onNoAD,whichAd==" + whichAd + "meg==" + errMessage);
            // The error payload is joined with a pipe: whichAd "A" and errMessage "m" produce
            // "A|m".
            sendResult(TOUTIAO_AD_ERROR_ACTION, whichAd + "|" + errMessage);
        }

        @Override
        public void onADPresent(String whichAd) {
            Logger.e("onADPresent,whichAd==" + whichAd);
            sendResult(TOUTIAO_AD_SHOW_ACTION, whichAd);
        }

        @Override
        public void onAdReady(String whichAd) {
            Logger.e("onAdReady,whichAd==" + whichAd);
            sendResult(TOUTIAO_AD_READY_ACTION, whichAd);

        }

        @Override
        public void onCompletedAd(String whichAd) {
            Logger.e("onCompletedAd,whichAd==" + whichAd);
            sendResult(TOUTIAO_AD_COMPLETE_ACTION, whichAd);
        }

        @Override
        public void onRewardVerifyAd(String whichAd, String meg) {
            Logger.e("onRewardVerifyAd,whichAd==" + whichAd + "meg==" + meg);
            // The reward-verify payload is joined with a comma rather than the pipe used by
            // onNoAD: "A" and "ok" produce "A,ok". A receiver that splits payloads has to use the
            // separator that matches the action code.
            sendResult(TOUTIAO_AD_VERIFY_ACTION, whichAd + "," + meg);
        }

        @Override
        public void onAdLoaded(String whichAd) {
            Logger.e("那种广告的已加载过" + whichAd);
            // This and the four callbacks below map one-to-one onto codes 79007 through 79011 and
            // send only whichAd.
            sendResult(TOUTIAO_AD_LOADED_ACTION, whichAd);

        }

        @Override
        public void onAdLoading(String whichAd) {
            Logger.e("那种广告的正在加载中" + whichAd);
            sendResult(TOUTIAO_AD_LOADING_ACTION, whichAd);
        }

        @Override
        public void onAdLoadApi(String whichAd) {
            Logger.e("那种广告的调起加载api" + whichAd);
            sendResult(TOUTIAO_AD_LOAD_API_ACTION, whichAd);
        }

        @Override
        public void onAdShowCheckFail(String whichAd) {
            Logger.e("那种广告的显示校验失败" + whichAd);
            sendResult(TOUTIAO_AD_CHECK_FAIL_ACTION, whichAd);
        }

        @Override
        public void onAdShowApi(String whichAd) {
            Logger.e("那种广告的显示api调用" + whichAd);
            sendResult(TOUTIAO_AD_SHOW_API_ACTION, whichAd);
        }
    };




    @Override
    public int getPluginVersion() {
        // The plugin metadata getters return fixed values that are not computed at runtime.
        return 43;
    }

    @Override
    public String getPluginId() {
        // The plugin id "79" matches the leading digits of every action code defined above.
        return "79";
    }

    @Override
    public String getPluginName() {
        return "toutiaoad";
    }

    @Override
    public String getSdkVersion() {
        return "2.8.0.0";
    }
}
