/*
 * Stand-in for the ad SDK (an ad service, not to be had here): only the members that the ad
 * plug-in calls, with placeholder ads that show, so that the plug-in's code runs.
 */
package com.bytedance.sdk.openadsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/**
 * The reward video player: shows a placeholder for PLAY_MILLIS, then reports the end, the reward
 * verify (the slot's reward name and amount) and its close. Closed early, it reports nothing more.
 */
public class TTRewardExpressVideoActivity extends Activity {

    public static final long PLAY_MILLIS = 5000;

    private static TTRewardVideoAd playing;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TTRewardVideoAd ad;

    public static void play(Activity from, TTRewardVideoAd ad) {
        playing = ad;
        from.startActivity(new Intent(from, TTRewardExpressVideoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = playing;
        TextView view = new TextView(this);
        view.setText("激励视频播放中 " + ad.getRewardName() + " x" + ad.getRewardAmount());
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(0xFF202A44);
        view.setOnClickListener(v -> ad.listener.onAdVideoBarClick());
        setContentView(view);
        ad.listener.onAdShow();
        handler.postDelayed(() -> {
            if (isFinishing()) {
                return;
            }
            ad.listener.onVideoComplete();
            ad.listener.onRewardVerify(true, ad.getRewardAmount(), ad.getRewardName());
            finish();
            ad.listener.onAdClose();
        }, PLAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
