/*
 * Loads a landscape reward video through the ad SDK and plays it when showAd is called.
 * getInstance keeps one shared instance. The constructor sends the request with the reward name,
 * amount, user id and extra data. onRewardVideoAdLoad keeps the returned ad and marks it ready.
 * The SDK's playback callbacks are passed on to ToutiaoAdApi's callback, and closeAd resets the
 * shared state. When ToutiaoAdInterface.timeOut is not -1, onAdShow schedules a forced close after
 * that many milliseconds. That forced close uses reflection over the app's activity records to
 * find and finish the SDK's video Activity.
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
import java.util.Map;

public class ToutiaoAdHorizontalRewardVideoView implements TTAdNative.RewardVideoAdListener, TTRewardVideoAd.RewardAdInteractionListener {

    /**
     * The shared instance, non-null from the first getInstance call until closeAd runs.
     */
    private static ToutiaoAdHorizontalRewardVideoView showView;
    /**
     * Set to true in onRewardVideoAdLoad and back to false in closeAd; the delayed close in
     * onAdShow also checks it to tell whether the ad is still open.
     */
    private static boolean toutiaoHorizontalRewardVideoView_loadFlag = false;

    private TTAdNative mTTAdNative;
    private Activity activity;
    private String rewardVideoId;/*广告ID*/
    /**
     * x and y are sent as the accepted image size, and rewardAmount is the parsed reward count.
     */
    private int x, y, rewardAmount;
    private String rewardName,userID,mediaExtra;

    /**
     * On a repeat call all arguments are ignored, and the caller only gets onAdLoaded or
     * onAdLoading depending on the flag.
     */
    public static ToutiaoAdHorizontalRewardVideoView getInstance(Activity activity, String appid, String rewardName,String x,String y,String rewardAmount
            ,String userID,String mediaExtra) {
        if (showView == null) {
            showView = new ToutiaoAdHorizontalRewardVideoView(activity,appid,rewardName,x,y,rewardAmount,userID,mediaExtra);

        } else {
            if (toutiaoHorizontalRewardVideoView_loadFlag) {//视频缓存完成进行展示
                ToutiaoAdApi.getCallBack().onAdLoaded(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
            } else {//正在缓存视频
                ToutiaoAdApi.getCallBack().onAdLoading(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
            }
        }
        return showView;
    }

    private ToutiaoAdHorizontalRewardVideoView(Activity activity,String appid, String rewardName,String x,String y,String rewardAmount
            ,String userID,String mediaExtra) {//请求视频内容
        rewardVideoId = appid;
        this.activity = activity;
        // Non-numeric x, y or rewardAmount makes Integer.valueOf throw, so no instance is stored.
        this.x = Integer.valueOf(x);
        this.y = Integer.valueOf(y);
        this.rewardName = rewardName;
        this.rewardAmount = Integer.valueOf(rewardAmount);
        this.userID = userID;
        this.mediaExtra = mediaExtra;
        displayAD();
    }

    private void displayAD() {
        Logger.e("ToutiaoAdHorizontalRewardVideoView ===displayAD");
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        // Permissions are requested before the ad native object is created and the load starts.
        TTAdManagerHolder.get().requestPermissionIfNecessary(activity);
        // The application context is used here, while showAd still needs the Activity to start
        // playback.
        mTTAdNative = ttAdManager.createAdNative(activity.getApplicationContext());
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(rewardVideoId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(x, y)
                .setRewardName(rewardName) //奖励的名称
                .setRewardAmount(rewardAmount)   //奖励的数量
                .setUserID(userID)//用户id
                .setMediaExtra(mediaExtra) //附加参数
                .setOrientation(TTAdConstant.HORIZONTAL)//期望视频的播放方向：横屏
                .build();
        // The request is asynchronous; it completes in onError or onRewardVideoAdLoad.
        mTTAdNative.loadRewardVideoAd(adSlot, this);
        ToutiaoAdApi.getCallBack().onAdLoadApi(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
    }

    /**
     * showAd only works after onRewardVideoAdLoad; if it is called earlier, the ad field is null,
     * onAdShowCheckFail is reported, and closeAd clears the shared instance.
     */
    public void showAd() {
        Logger.e("ToutiaoAdHorizontalRewardVideoView ===showAd");
        if (mttRewardVideoAd != null) {
            mttRewardVideoAd.showRewardVideoAd(activity);
            // onAdShowApi is sent right after the show call, before the SDK confirms through
            // onAdShow.
            ToutiaoAdApi.getCallBack().onAdShowApi(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
        } else {
            ToutiaoAdApi.getCallBack().onAdShowCheckFail(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
            closeAd();
        }
    }

    @Override
    public void onError(int i, String s) {
        Logger.e("视频加载错误"+i+"="+s);
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO, "(" + i +"|"+s+")");
        closeAd();
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
        Logger.e("onRewardVideoAdLoad");
        // The loaded ad is kept for showAd, and this object becomes its listener so playback
        // events reach the methods below.
        mttRewardVideoAd = ttRewardVideoAd;
        //设置视频播放结果回调
        mttRewardVideoAd.setRewardAdInteractionListener(this);
        ToutiaoAdApi.getCallBack().onAdReady(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
        toutiaoHorizontalRewardVideoView_loadFlag = true;

    }

    @Override
    public void onRewardVideoCached() {
        //视频预加载完成
        Logger.e("onRewardVideoCached");
    }

    @Override
    public void onAdShow() {
        Logger.e("视频播放");
        ToutiaoAdApi.getCallBack().onADPresent(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
        // A timeOut of -1 turns off the forced close; for example, a timeOut of 5000 ends the
        // video 5 seconds after it appears. The Handler posts to the looper of the thread running
        // this callback.
        if (ToutiaoAdInterface.timeOut != -1){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This is skipped if the ad already closed by itself, since closeAd has then
                    // cleared the flag and the instance, even when a newer ad has loaded since. That
                    // avoids a second onADDismissed.
                    if (toutiaoHorizontalRewardVideoView_loadFlag && showView == ToutiaoAdHorizontalRewardVideoView.this){
                        // The SDK Activity is finished first, then the state is cleared, then
                        // timeOut goes back to -1 so later plays are not cut short unless a caller
                        // sets it again; dismissal is reported last.
                        clearTTRewardActivity(activity.getApplication());
                        closeAd();
                        ToutiaoAdInterface.timeOut = -1;
                        ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
                    }
                }
            }, ToutiaoAdInterface.timeOut);
        }
    }

    @Override
    public void onAdVideoBarClick() {
        Logger.e("HORIZONTAL_REWARDVIDEO+onAdVideoBarClick");
        ToutiaoAdApi.getCallBack().onADClicked(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
    }

    @Override
    public void onAdClose() {
        Logger.e("视频关闭");
        // Dismissal is reported before closeAd, so the flag and instance are still set while the
        // callback runs.
        ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
        closeAd();
    }

    @Override
    public void onVideoComplete() {
        Logger.e("视频播放完成");
        // Completion is reported without closing; the close comes from onAdClose or from the
        // timeout.
        ToutiaoAdApi.getCallBack().onCompletedAd(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO);
    }

    @Override
    public void onVideoError() {
        //视频播放出错回调
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO, "视频播放错误");
        closeAd();
    }

    @Override
    public void onRewardVerify(boolean b, int i, String s) {
        //视频奖励验证结果回调
        Logger.e("视频"+b+"="+i+"="+s);
        // The verify result is passed on as "verified,amount,name"; for example, true, 10 and
        // "coin" become "true,10,coin".
        ToutiaoAdApi.getCallBack().onRewardVerifyAd(ToutiaoAdCallBack.HORIZONTAL_REWARDVIDEO, b+","+i+","+s);
    }

    @Override
    public void onSkippedVideo() {
    }

    //全屏广告
    private TTRewardVideoAd mttRewardVideoAd;

    public void closeAd() {
        // Only local state is cleared here; an ad that is already playing is not stopped by this
        // call.
        toutiaoHorizontalRewardVideoView_loadFlag = false;
        mttRewardVideoAd = null;
        showView = null;
    }

    // 通过反射找到正在运行的激励视频 Activity 并结束它
    private void clearTTRewardActivity(Application application) {
        // The method goes from Application.mLoadedApk to its mActivityThread and then to the
        // mActivities map of activity records. It reads the activity field of each record. If any
        // field is missing, getDeclaredField throws, the exception is printed, and no Activity is
        // finished.
        try {
            Field mLoadedApkField = Application.class
                    .getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mLoadedApk = mLoadedApkField.get(application);
            Field mActivityThreadField = mLoadedApk.getClass()
                    .getDeclaredField("mActivityThread");
            mActivityThreadField.setAccessible(true);
            Object mActivityThread = mActivityThreadField.get(mLoadedApk);
            Field mActivitiesField = mActivityThread.getClass()
                    .getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(mActivityThread);
            if (mActivities instanceof Map) {
                Map<Object, Object> mapActivities = (Map) mActivities;
                for (Map.Entry<Object, Object> temp : mapActivities.entrySet()) {
                    Object activityClientRecord = temp.getValue();
                    Field activityField = activityClientRecord.getClass()
                            .getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Object activity = activityField
                            .get(activityClientRecord);
                    Activity aty = (Activity) activity;
                    // getLocalClassName drops the app's own package prefix, so a class from
                    // another package keeps its full name, which is what the comparison expects.
                    String name = aty.getLocalClassName();
                    if ("com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity".equals(name)) {
                        aty.finish();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
