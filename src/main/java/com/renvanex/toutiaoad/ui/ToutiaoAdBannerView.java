/*
 * Shows one banner ad in a floating panel window that sits over the given Activity. getInstance
 * creates a single shared instance. Its constructor parses the four numeric strings, adds the
 * still-empty layout to the WindowManager at the chosen gravity and offset, and then asks the ad
 * SDK for a banner. Later getInstance calls only report whether the banner is loaded or still
 * loading. The SDK answers through onError or onBannerAdLoad. closeAd clears the static state and
 * removes the window on the UI thread, so the next getInstance call starts a fresh load.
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
import com.bytedance.sdk.openadsdk.TTBannerAd;

public class ToutiaoAdBannerView implements TTAdNative.BannerAdListener,TTBannerAd.AdInteractionListener{

    /**
     * The one shared instance, set by getInstance and cleared by closeAd; while it is non-null,
     * getInstance never starts another request.
     */
    private static ToutiaoAdBannerView showView;
    /**
     * Becomes true only after onBannerAdLoad gets a usable banner view, and goes back to false in
     * closeAd; it is static so getInstance can report state without touching the instance.
     */
    private static boolean toutiaoBanner_loadFlag = false;


    private Activity activity;

    private TTAdNative mTTAdNative;
    private ViewGroup container;
    private LinearLayout mFloatLayout;
    private WindowManager mWindowManager;
    /**
     * x and y are the window offset from the gravity edge; w and h are the image size sent in the
     * ad request.
     */
    private int x,y,w,h;
    private String position;
    private String bannerId;/*广告ID*/

    /**
     * On a repeat call every argument is ignored and the existing instance is returned; for
     * example, a second call made before the SDK answers only triggers onAdLoading.
     */
    public static ToutiaoAdBannerView getInstance(Activity context, String appid, String position, String x,String y, String w,String h){
        if (showView == null){
            showView = new ToutiaoAdBannerView(context,appid,position,x,y,w,h);
        }else {
            if (toutiaoBanner_loadFlag){//广告已加载完成
                ToutiaoAdApi.getCallBack().onAdLoaded(ToutiaoAdCallBack.BANNERAD);
            }else {//广告正在加载
                ToutiaoAdApi.getCallBack().onAdLoading(ToutiaoAdCallBack.BANNERAD);
            }
        }
        return showView;
    }

    private ToutiaoAdBannerView(Activity activity,String appid, String position, String x,String y, String w,String h){
        bannerId = appid;
        this.activity = activity;
        this.position = position;
        // Integer.valueOf throws NumberFormatException for text like "" or "10px", so construction
        // fails and showView stays null.
        this.x = Integer.valueOf(x);
        this.y = Integer.valueOf(y);
        this.w = Integer.valueOf(w);
        this.h = Integer.valueOf(h);
        // initview must run before displayAD because onBannerAdLoad adds the banner into
        // container, which initview assigns.
        initview();
        displayAD();
    }
    private void initview(){
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        // position is matched without regard to case; a null or unknown value matches none of
        // these and falls through to Gravity.CENTER.
        if (GravityUtils.LEFTCENTER.equalsIgnoreCase(position)){
            wmParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        }else if (GravityUtils.LEFTBOTTOM.equalsIgnoreCase(position)){
            wmParams.gravity = Gravity.LEFT|Gravity.BOTTOM;
        }else if (GravityUtils.LEFTTOP.equalsIgnoreCase(position)){
            wmParams.gravity = Gravity.LEFT|Gravity.TOP;
        }else if (GravityUtils.CENTERBOTTOM.equalsIgnoreCase(position)){
            wmParams.gravity = Gravity.CENTER|Gravity.BOTTOM;
        }else if (GravityUtils.CENTERTOP.equalsIgnoreCase(position)){
            wmParams.gravity = Gravity.CENTER|Gravity.TOP;
        }else if (GravityUtils.CENTER.equalsIgnoreCase(position)){
            wmParams.gravity = Gravity.CENTER;
        }else if (GravityUtils.RIGHTTOP.equalsIgnoreCase(position)){
            wmParams.gravity = Gravity.RIGHT|Gravity.TOP;
        }else if (GravityUtils.RIGHTBOTTOM.equalsIgnoreCase(position)){
            wmParams.gravity = Gravity.RIGHT|Gravity.BOTTOM;
        }else if (GravityUtils.RIGHTCENTER.equalsIgnoreCase(position)){
            wmParams.gravity = Gravity.RIGHT| Gravity.CENTER_VERTICAL;
        }else {
            wmParams.gravity = Gravity.CENTER;
        }
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable, so key and focus input stay with the activity window underneath.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        // The offsets are measured from the gravity edge; for example, LEFTBOTTOM with y 20 places
        // the panel 20 pixels above the bottom.
        wmParams.y = y;
        wmParams.x = x;
        LayoutInflater inflater = LayoutInflater.from(activity);
        mFloatLayout = (LinearLayout) inflater
                .inflate(ResourceManger.getId(activity,"R.layout.activity_toutiao_banner_ad"),null);
        // The empty layout is added at construction, before any ad has arrived, so it is already
        // attached during loading.
        mWindowManager.addView(mFloatLayout, wmParams);
        container = mFloatLayout.findViewById(ResourceManger.getId(activity,"R.id.toutiao_banner_container"));
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    private void displayAD(){
        Logger.e(bannerId + "=========");
        mTTAdNative = TTAdManagerHolder.get().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(bannerId) //广告位id
                .setSupportDeepLink(true)
                .setImageAcceptedSize(w, h)
                .build();
        // Loading is asynchronous; the result comes back to this object through onError or
        // onBannerAdLoad.
        mTTAdNative.loadBannerAd(adSlot, this);
        // onAdLoadApi reports only that the request was sent, not its outcome.
        ToutiaoAdApi.getCallBack().onAdLoadApi(ToutiaoAdCallBack.BANNERAD);

    }

    @Override
    public void onError(int i, String s) {
        // The SDK's code and message are joined as "(code|message)"; for example, code 5 with
        // message "x" gives "(5|x)".
        ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.BANNERAD, "(" + i +"|"+s+")");
        // closeAd removes the window and clears showView, so the next getInstance builds a new
        // view and request.
        closeAd();
        Logger.e("onError"+i+"=="+s);
    }

    @Override
    public void onBannerAdLoad(TTBannerAd ttBannerAd) {
         // A null ad and an ad without a view are both reported as no ad and closed the same way.
         if (ttBannerAd == null){
             Logger.e("加载失败");
             ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.BANNERAD, "加载失败");
             closeAd();
         }else {
             final View bannerView = ttBannerAd.getBannerView();
             if (bannerView == null){
                 ToutiaoAdApi.getCallBack().onNoAD(ToutiaoAdCallBack.BANNERAD, "加载失败");
                 closeAd();
                 Logger.e("加载失败");
             }else {
                 Logger.e("加载成功");
                 ToutiaoAdApi.getCallBack().onAdReady(ToutiaoAdCallBack.BANNERAD);
                 // The flag is set after onAdReady, so a getInstance call made from inside that
                 // callback still reports loading.
                 toutiaoBanner_loadFlag = true;
                 // 30*1000 gives a rotation interval of 30000 ms, which is 30 seconds.
                 ttBannerAd.setSlideIntervalTime(30*1000);//设置轮播间隔 ms
                 if (bannerView != null){
                     container.addView(bannerView);
                 }else {
                     ToutiaoAdApi.getCallBack().onAdShowCheckFail(ToutiaoAdCallBack.BANNERAD);
                     closeAd();
                 }
                 //设置广告互动监听回调
                 ttBannerAd.setBannerInteractionListener(ToutiaoAdBannerView.this);
                 //显示关闭按钮，选择后关闭广告
                 ttBannerAd.setShowDislikeIcon(new TTAdDislike.DislikeInteractionCallback() {
                     @Override
                     public void onSelected(int position, String value) {
                         ToutiaoAdApi.getCallBack().onADDismissed(ToutiaoAdCallBack.BANNERAD);
                         closeAd();
                     }

                     @Override
                     public void onCancel() {

                     }
                 });
             }
         }
    }

    @Override
    public void onAdClicked(View view, int i) {
        Logger.e("点击了");
        ToutiaoAdApi.getCallBack().onADClicked(ToutiaoAdCallBack.BANNERAD);
    }

    @Override
    public void onAdShow(View view, int i) {
        Logger.e("展示了");
        ToutiaoAdApi.getCallBack().onADPresent(ToutiaoAdCallBack.BANNERAD);
    }
    public void closeAd(){
        // The shared state is reset at once on the calling thread, while the window itself is
        // removed later on the UI thread.
        toutiaoBanner_loadFlag = false;
            try {
                showView = null;
                if (mFloatLayout != null) {
                    // The removal is posted with runOnUiThread because the window was added from
                    // the UI thread; showView is already null by the time it runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A second closeAd posts a second removal, which throws
                                // IllegalArgumentException; that exception is caught here, so
                                // repeat closes have no further effect.
                                mWindowManager.removeView(mFloatLayout);
                            } catch (IllegalArgumentException e) {
                                // already removed by an earlier close
                            }
                        }
                    });
                }
            } catch (Exception e) {
            }
    }

}
