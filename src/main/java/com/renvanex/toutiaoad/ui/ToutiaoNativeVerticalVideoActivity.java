/*
 * Shows one full-screen vertical draw feed video ad. start passes the ad slot settings as string
 * extras, and onCreate parses them, inflates the layout, creates the native handle and then
 * requests ads. onDrawFeedAdLoad puts the first ad's view into the container, overlays a title
 * button and an action button, and registers both for interaction. Errors and empty results are
 * only logged, which leaves the activity open with an empty container.
 */
package com.renvanex.toutiaoad.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.renvanex.toutiaoad.common.ResourceManger;
import com.renvanex.toutiaoad.common.TTAdManagerHolder;
import com.renvanex.ymnsdk.util.Logger;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖屏Draw信息流视频广告页面
 */
public class ToutiaoNativeVerticalVideoActivity extends Activity implements TTAdNative.DrawFeedAdListener {


    private ViewGroup mAdContainer;
    private TTAdNative mTTAdNative;
    private int x;
    private int y;
    private String appid;
    private int count;


    /**
     * Every value travels as a string, and onCreate parses x, y and adCount with Integer.valueOf,
     * so a missing or non-numeric extra throws there.
     */
    public static void start(Context context, String appid, String x, String y, String adCount) {
        Intent starter = new Intent(context, ToutiaoNativeVerticalVideoActivity.class);
        starter.putExtra("appid", appid);
        starter.putExtra("x", x);
        starter.putExtra("y", y);
        starter.putExtra("adCount", adCount);

        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and container are looked up by resource name through ResourceManger rather
        // than through generated R constants.
        setContentView(ResourceManger.getId(this,"R.layout.activity_toutiao_splash"));
        mAdContainer = findViewById(ResourceManger.getId(this,"R.id.toutiao_splash_container"));

        Intent intent = getIntent();
        appid = intent.getStringExtra("appid");
        x = Integer.valueOf(intent.getStringExtra("x"));
        y = Integer.valueOf(intent.getStringExtra("y"));
        count = Integer.valueOf(intent.getStringExtra("adCount"));


        // The handle must exist before loadAd, which uses it; the permission request runs before
        // the ad request.
        mTTAdNative = TTAdManagerHolder.get().createAdNative(this);

        TTAdManagerHolder.get().requestPermissionIfNecessary(this);

        loadAd();
    }

    private void loadAd() {

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(appid)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(x, y)
                .setAdCount(count)
                .build();

        // This activity is the listener, so the results come back to onError or onDrawFeedAdLoad.
        mTTAdNative.loadDrawFeedAd(adSlot, this);
    }

    @Override
    public void onError(int i, String s) {
        // There is no retry or close here, so the screen stays empty.
        Logger.e("错误" + i + "==" + s);
    }

    @Override
    public void onDrawFeedAdLoad(List<TTDrawFeedAd> list) {
        if (list == null || list.isEmpty()) {
            Logger.e("广告为空");
            return;
        }
        // Every returned ad gets this activity for app downloads, although only the first ad is
        // shown.
        for (TTDrawFeedAd ad : list) {
            ad.setActivityForDownloadApp(this);
        }

        TTDrawFeedAd ad = list.get(0);
        // The first ad may have its video paused and uses the dislike drawable as the pause icon,
        // passed with the value 60.
        ad.setCanInterruptVideoPlay(true);
        ad.setPauseIcon(BitmapFactory.decodeResource(this.getResources(), ResourceManger.getId(this,"R.drawable.dislike_icon")),
                60);
        // The ad view is added first, so the buttons added later are drawn over it.
        mAdContainer.addView(ad.getAdView());
        initAdViewAndAction(ad);
    }


    private void initAdViewAndAction(final TTDrawFeedAd ad) {
        Button action = new Button(this);
        action.setText(ad.getButtonText());
        Button btTitle = new Button(this);
        btTitle.setText(ad.getTitle());

        // With a density of 2.0, the height is 50*2+0.5=100 px, so each button is 300 by 100 px,
        // and the padding is 20 px.
        int height = (int) dip2Px(this, 50);
        int padding = (int) dip2Px(this, 10);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(height * 3, height);
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        layoutParams.rightMargin = padding;
        layoutParams.bottomMargin = padding;
        mAdContainer.addView(action, layoutParams);

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(height * 3, height);
        layoutParams2.gravity = Gravity.START | Gravity.BOTTOM;
        layoutParams2.leftMargin = padding;
        layoutParams2.bottomMargin = padding;
        mAdContainer.addView(btTitle, layoutParams2);

        // The title button is registered as a click view and the action button as a creative view;
        // the listener callbacks are empty.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(btTitle);
        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(action);
        ad.registerViewForInteraction(mAdContainer, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
            }
        });
    }

    /**
     * Adding 0.5 before the caller's int cast rounds positive results to the nearest pixel.
     */
    private float dip2Px(Context context, float dip) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dip * metrics.density + 0.5f;
    }
}
