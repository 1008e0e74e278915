/*
 * Shows a feed-style express banner from the openadsdk in a floating panel window over an
 * Activity, placed by a position keyword and x/y offsets. Building an instance adds an empty panel
 * and requests one ad; onNativeExpressAdLoad puts the ad's view into the panel, and showAd calls
 * render. Progress and failures go to the callback held by ToutiaoAdApi, tagged EXPRESS_BANNERAD.
 * One instance lives in a static field with a loaded flag. closeAd clears both and removes the
 * panel on the UI thread, and each failure path, as well as a dislike choice, ends in closeAd.
 */
package com.renvanex.toutiaoad.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.renvanex.toutiaoad.common.GravityUtils;
import com.renvanex.toutiaoad.common.ResourceManger;
import com.renvanex.toutiaoad.common.TTAdManagerHolder;
import com.renvanex.toutiaoad.common.ToutiaoAdCallBack;
import com.renvanex.ymnsdk.util.Logger;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

/**
 * Desc 信息流banner
 */
public class ToutiaoAdBannerExpressView implements TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener, TTAdDislike.DislikeInteractionCallback {

    private WindowManager mWindowManager;
    private Activity activity;
    private String position;
    private LinearLayout mFloatLayout;
    /**
     * Parsed from strings in the constructor: x and y become window offsets, w and h the accepted
     * ad size in both the express and image settings.
     */
    private int x, y,w,h;
    private TTAdNative mTTAdNative;
    private String bannerId;
    private TTNativeExpressAd ad;
    private ViewGroup container;
    /**
     * Stays set until closeAd, so getInstance returns this one view even when its arguments
     * differ.
     */
    private static ToutiaoAdBannerExpressView showView;
    /**
     * Static and true only from a load whose ad view is non-null until the next closeAd, and
     * getInstance uses it to pick onAdLoaded over onAdLoading.
     */
    private static boolean toutiaoExpressBanner_loadFlag=false;


    public static ToutiaoAdBannerExpressView getInstance(Activity context, String appid, String position, String x, String y, String imgWidth, String imgHeight) {
        if(showView == null) {
            showView=new ToutiaoAdBannerExpressView(context,appid,position,x,y,imgWidth,imgHeight);
        }else {
            // A repeat call ignores all new arguments, including another Activity or ad id, and
            // only reports the current state.
            if (toutiaoExpressBanner_loadFlag) {
                ToutiaoAdApi.getCallBack().onAdLoaded(ToutiaoAdCallBack.EXPRESS_BANNERAD);
            }else {
                ToutiaoAdApi.getCallBack().onAdLoading(ToutiaoAdCallBack.EXPRESS_BANNERAD);
            }
        }
        return showView;
    }

    private ToutiaoAdBannerExpressView(Activity context, String appid, String position, String x, String y, String imgWidth, String imgHeight){
        this.bannerId = appid;
        this.activity = context;
        this.position = position;
        // Integer.valueOf throws NumberFormatException for null or non-numeric text, before any
        // window is added.
        this.x = Integer.valueOf(x);
        this.y = Integer.valueOf(y);
        this.w = Integer.valueOf(imgWidth);
        this.h = Integer.valueOf(imgHeight);
        // initview runs first so container exists by the time the load result is handled.
        initview();
        displayAD();
    }

    private void initview() {

        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();//系统窗口参数
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Matching ignores case, and an unknown or null position reaches the last branch, which
        // gives the same gravity as "center".
        if (GravityUtils.LEFTCENTER.equalsIgnoreCase(position)) { //左中
            wmParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        } else if (GravityUtils.LEFTBOTTOM.equalsIgnoreCase(position)) {
            wmParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        } else if (GravityUtils.LEFTTOP.equalsIgnoreCase(position)) {
            wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        } else if (GravityUtils.CENTERBOTTOM.equalsIgnoreCase(position)) {
            wmParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else if (GravityUtils.CENTERTOP.equalsIgnoreCase(position)) {
            wmParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if (GravityUtils.CENTER.equalsIgnoreCase(position)) {
            wmParams.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
        } else if (GravityUtils.RIGHTTOP.equalsIgnoreCase(position)) {
            wmParams.gravity = Gravity.RIGHT | Gravity.TOP;
        } else if (GravityUtils.RIGHTBOTTOM.equalsIgnoreCase(position)) {
            wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        } else if (GravityUtils.RIGHTCENTER.equalsIgnoreCase(position)) {
            wmParams.gravity = Gravity.RIGHT | Gravity.CENTER;
        } else {
            wmParams.gravity =  Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
        }
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The panel does not take focus, so key input stays with the Activity, and it is typed as
        // a sub-window of the application window rather than a system overlay.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        // These offsets are measured from the edge that gravity selects.
        wmParams.y = y;
        wmParams.x = x;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Layouts are resolved by name, and getId yields 0 when the Activity is already finishing.
        mFloatLayout = (LinearLayout) inflater.inflate(ResourceManger.getId(activity,"R.layout.activity_toutiao_banner_ad"), null);
        mWindowManager.addView(mFloatLayout, wmParams);
        container = mFloatLayout.findViewById(ResourceManger.getId(activity, "R.id.toutiao_banner_container"));
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
    }

    private void displayAD() {
        Logger.e(bannerId+"=========");
        mTTAdNative = TTAdManagerHolder.get().createAdNative(activity);
        // One ad is requested, with w by h given as both the express view size and the image size.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(bannerId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(w, h)
                .setImageAcceptedSize(w, h)
                .build();
        // This object receives the load result, and onAdLoadApi is reported once the request has
        // been issued.
        mTTAdNative.loadBannerExpressAd(adSlot, this);
        ToutiaoAdApi.getCallBack().onAdLoadApi(ToutiaoAdCallBack.EXPRESS_BANNERAD);
    }

    @Override
    public void onError(int code, String message) {
        // The reason is formatted as "(code|message)", so code 20001 with "no ad" gives "(20001|no
        // ad)".
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.EXPRESS_BANNERAD, "("+code+ "|" + message+")");
        closeAd();
        Logger.e("onError" + code + "==" + message);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        if (ads == null || ads.size() == 0) {
            Logger.e("加载失败");
            ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.EXPRESS_BANNERAD, "加载失败");
            closeAd();
            return;
        }
        // Only the first ad is used, in line with setAdCount(1).
        ad = ads.get(0);
        // Routes the user's dislike choice to onSelected, which reports dismissal and closes.
        ad.setDislikeCallback(activity, this);
        View bannerView = ad.getExpressAdView();
        if (bannerView == null) {
            ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.EXPRESS_BANNERAD, "加载失败");
            closeAd();
            Logger.e("加载失败");
        } else {
            Logger.e("加载成功");
            ToutiaoAdApi.getCallBack().onAdReady(ToutiaoAdCallBack.EXPRESS_BANNERAD);
            // The flag is set only here, after the view is known to be non-null, so getInstance's
            // onAdLoaded means the banner is in hand.
            toutiaoExpressBanner_loadFlag=true;
            ad.setExpressInteractionListener(this);
            // Slide interval of 30 seconds, given in milliseconds: 30 * 1000 = 30000.
            ad.setSlideIntervalTime(30 * 1000);
            container.addView(bannerView);
        }

    }
    /**
     * Callers need to wait for onAdReady, because a call before the load result finds ad null and
     * tears down the whole panel.
     */
    public void showAd() {
        if (ad!=null){
            ad.render();
        }else {
            ToutiaoAdApi.getCallBack().onAdShowCheckFail(ToutiaoAdCallBack.EXPRESS_BANNERAD);
            closeAd();
        }
    }

    @Override
    public void onAdClicked(View view, int type) {
        Logger.e("点击了");
        ToutiaoAdApi.getCallBack().onADClicked(ToutiaoAdCallBack.EXPRESS_BANNERAD);
    }

    @Override
    public void onAdShow(View view, int type) {
        ToutiaoAdApi.getCallBack().onADPresent( ToutiaoAdCallBack.EXPRESS_BANNERAD);
        Logger.e("展示了");

    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        Logger.e("渲染失败");
        // Uses the same "(code|message)" format as onError, then closes.
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.EXPRESS_BANNERAD, "("+code+ "|" + msg+")");
        closeAd();

    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        Logger.e("渲染成功");
    }

    /**
     * Any dislike choice, whatever its position or value, counts as dismissal.
     */
    @Override
    public void onSelected(int position, String value) {
        Logger.e("关闭了");
        ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.EXPRESS_BANNERAD);
        closeAd();
    }

    @Override
    public void onCancel() {
        Logger.e("取消了");
    }
    public void closeAd(){
        // Static state is reset at once, outside the posted task, so a getInstance right after
        // closeAd builds a new view even before this panel is gone.
        toutiaoExpressBanner_loadFlag=false;
        try {
            showView=null;
            if (mFloatLayout!=null){
                // Removal and destroy are posted to the UI thread, so closeAd can be called from
                // any thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWindowManager.removeView(mFloatLayout);
                        } catch (IllegalArgumentException e) {
                            // already removed by an earlier close
                        }
                        // ad is still null when closing before a load result, in which case only
                        // the panel is removed.
                        if (ad != null) {
                            ad.destroy();
                        }
                    }
                });
            }
        }catch (Exception e){}
    }
}
