/*
 * Loads one vertical reward video through the ad SDK and passes its events to the callback tagged
 * VERTICAL_REWARDVIDEO. A static instance and a static loaded flag work as a single slot:
 * getInstance creates the instance, which requests the ad in its constructor; later calls report
 * only loaded or loading. onRewardVideoAdLoad stores the ad, and showAd then plays it. Closing,
 * load or playback errors, and a show without an ad call closeAd to empty the slot. When
 * ToutiaoAdInterface.timeOut is not -1, onAdShow starts a timer that finishes the SDK's video
 * activity through reflection and reports a dismissal.
 */
package com.renvanex.toutiaoad.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.renvanex.toutiaoad.ToutiaoAdInterface;
import com.renvanex.toutiaoad.common.TTAdManagerHolder;
import com.renvanex.toutiaoad.common.ToutiaoAdCallBack;
import com.renvanex.ymnsdk.util.Logger;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

/**
 * The same object receives both the load result and the playback events, because
 * onRewardVideoAdLoad registers it on the ad.
 */
public class ToutiaoAdVerticalRewardVideoView implements TTAdNative.RewardVideoAdListener, TTRewardVideoAd.RewardAdInteractionListener {


    private TTAdNative mTTAdNative;
    private TTRewardVideoAd mttRewardVideoAd;
    private String rewardVideoId;
    private int x;
    private int y;
    private Activity activity;
    private String rewardName;
    private int rewardAmount;
    private String mediaExtra;
    private String userID;


    /**
     * Arguments are read only when the slot is empty; otherwise the current state is reported and
     * the existing instance is returned.
     */
    public static ToutiaoAdVerticalRewardVideoView getInstance(Activity activity, String appid, String rewardName, String x, String y, String rewardAmount, String userID, String mediaExtra) {
        if (showView == null) {
            showView = new ToutiaoAdVerticalRewardVideoView(activity, appid, rewardName, x, y, rewardAmount, userID, mediaExtra);
        } else {
            if (toutiaoVerticalRewardVideoView_loadFlag) {
                ToutiaoAdApi.getCallBack().onAdLoaded(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);
            } else {
                ToutiaoAdApi.getCallBack().onAdLoading(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);
            }
        }
        return showView;
    }

    private static ToutiaoAdVerticalRewardVideoView showView;
    /**
     * The flag is true from onRewardVideoAdLoad until closeAd, and it is read by getInstance and
     * by the timeout timer.
     */
    private static boolean toutiaoVerticalRewardVideoView_loadFlag = false;

    private ToutiaoAdVerticalRewardVideoView(Activity activity, String appid, String rewardName, String x, String y, String rewardAmount, String userID, String mediaExtra) {
        this.rewardVideoId = appid;
        this.activity = activity;
        // x, y and rewardAmount are parsed with Integer.valueOf, so a null or non-numeric string
        // throws here before any request is made.
        this.x = Integer.valueOf(x);
        this.y = Integer.valueOf(y);
        this.rewardName = rewardName;
        this.rewardAmount = Integer.valueOf(rewardAmount);
        this.userID = userID;
        this.mediaExtra = mediaExtra;
        displayAD();
    }

    private void displayAD() {

        TTAdManager ttAdManager = TTAdManagerHolder.get();
        TTAdManagerHolder.get().requestPermissionIfNecessary(activity);

        // The handle is created from the application context rather than from the activity.
        mTTAdNative = ttAdManager.createAdNative(activity.getApplicationContext());


        // The slot carries the reward name and amount, user ID, extra data and vertical
        // orientation along with the image size.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(rewardVideoId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(x, y)
                .setRewardName(rewardName) //奖励的名称
                .setRewardAmount(rewardAmount)   //奖励的数量
                .setUserID(userID)//用户id
                .setMediaExtra(mediaExtra) //附加参数
                .setOrientation(TTAdConstant.VERTICAL)//视频的播放方向：竖屏
                .build();

        mTTAdNative.loadRewardVideoAd(adSlot, this);

        // This reports only that the request was sent; the outcome comes back through onError or
        // onRewardVideoAdLoad.
        ToutiaoAdApi.getCallBack().onAdLoadApi(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);


    }


    /**
     * Call this only after onAdReady has been reported; onAdShowApi fires right after the show
     * call, before the SDK's own onAdShow.
     */
    public void showAd() {
        if (mttRewardVideoAd != null) {

            mttRewardVideoAd.showRewardVideoAd(activity);
            ToutiaoAdApi.getCallBack().onAdShowApi(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);

        } else {
            Logger.e("请先加载");
            ToutiaoAdApi.getCallBack().onAdShowCheckFail(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);
            closeAd();
        }
    }

    @Override
    public void onError(int i, String s) {
        //请求失败回调
        Logger.e("视频加载错误" + i + "=" + s);
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO, "(" + i + "|" + s + ")");
        closeAd();
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
        mttRewardVideoAd = ad;
        mttRewardVideoAd.setRewardAdInteractionListener(this);
        ToutiaoAdApi.getCallBack().onAdReady(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);
        toutiaoVerticalRewardVideoView_loadFlag = true;
    }

    @Override
    public void onRewardVideoCached() {

    }

    @Override
    public void onAdShow() {

        Logger.e("视频播放");
        ToutiaoAdApi.getCallBack().onADPresent(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);

        // A value of -1 disables the timer; otherwise the value is the postDelayed delay in
        // milliseconds, so 30000 fires 30 seconds after the show.
        if (ToutiaoAdInterface.timeOut != -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the ad already closed or failed, closeAd has reset the flag and the
                    // instance, so the timer does nothing, even when a newer ad has loaded since.
                    if (toutiaoVerticalRewardVideoView_loadFlag && showView == ToutiaoAdVerticalRewardVideoView.this) {
                        // The SDK activity is finished before closeAd and the dismissal report, so
                        // the caller is told of the dismissal only after the state is reset.
                        clearTTRewardActivity(activity.getApplication());
                        closeAd();
                        // Resetting to -1 means a later onAdShow starts no timer until timeOut is
                        // set again.
                        ToutiaoAdInterface.timeOut = -1;
                        ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);

                    }
                }
            }, ToutiaoAdInterface.timeOut);
        }


    }

    @Override
    public void onAdVideoBarClick() {

    }

    @Override
    public void onAdClose() {

        Logger.e("视频关闭");
        // The dismissal is reported first, and then the slot is cleared so that the next
        // getInstance loads a new ad.
        ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);
        closeAd();

    }

    @Override
    public void onVideoComplete() {

        Logger.e("视频播放完成");
        // Completion does not reset anything; the reset waits for onAdClose.
        ToutiaoAdApi.getCallBack().onCompletedAd(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO);
    }

    @Override
    public void onVideoError() {
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO,"视频播放错误");
        closeAd();
    }

    @Override
    public void onRewardVerify(boolean b, int i, String s) {
        Logger.e("视频" + b + "=" + i + "=" + s);
        // The three values are joined with commas, so true, 10 and "coin" become "true,10,coin".
        ToutiaoAdApi.getCallBack().onRewardVerifyAd(ToutiaoAdCallBack.VERTICAL_REWARDVIDEO, b + "," + i + "," + s);


    }

    @Override
    public void onSkippedVideo() {
    }


    /**
     * This clears the static slot and the flag, which also disarms any pending timeout timer for
     * this instance.
     */
    public void closeAd() {
        showView = null;
        mttRewardVideoAd = null;
        toutiaoVerticalRewardVideoView_loadFlag = false;
    }

    /**
     * Finds the SDK's reward video activity among the running activities via reflection and finishes it.
     *
     * @param application
     */
    @SuppressWarnings("unchecked")
    private void clearTTRewardActivity(Application application) {
        // The method walks Application.mLoadedApk, then mActivityThread, then mActivities, which
        // are private framework fields; if any field is missing, the exception is caught and
        // nothing is finished.
        try {
            Field mLoadedApkField = Application.class.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mLoadedApk = mLoadedApkField.get(application);
            Field mActivityThreadField = mLoadedApk.getClass().getDeclaredField("mActivityThread");
            mActivityThreadField.setAccessible(true);
            Object mActivityThread = mActivityThreadField.get(mLoadedApk);
            Field mActivitiesField = mActivityThread.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(mActivityThread);
            // If the field is not a Map, the method returns without doing anything.
            if (mActivities instanceof Map) {
                Map<Object, Object> arrayMap = (Map<Object, Object>) mActivities;

                Iterator<Map.Entry<Object, Object>> it = arrayMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Object, Object> next = it.next();
                    Object value = next.getValue();

                    Field activityField = value.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity runningActivity = (Activity) activityField.get(value);
                    // getLocalClassName returns the full class name when the class lies outside
                    // the app's package, so the comparison uses the SDK's full name.
                    String localClassName = runningActivity.getLocalClassName();
                    if ("com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity".equals(localClassName)) {
                        // Each matching entry is finished, and the loop continues over the rest of
                        // the map.
                        runningActivity.finish();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
