/*
 * Stand-in for the ad SDK (an ad service, not to be had here): only the members that the ad
 * plug-in calls, with placeholder ads that show, so that the plug-in's code runs.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.widget.FrameLayout;

/** Reports its show when the banner reaches a window, a click on it, and the dislike choice. */
public class TTBannerAd {

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }

    private final FrameLayout banner;
    private AdInteractionListener listener;

    TTBannerAd(final View placeholder) {
        banner = new FrameLayout(placeholder.getContext());
        banner.addView(placeholder);
        placeholder.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(banner, 1);
            }
        });
        banner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                TTAdNative.main.post(() -> {
                    if (listener != null) {
                        listener.onAdShow(banner, 1);
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getBannerView() {
        return banner;
    }

    /**
     * Does nothing here; the real banner rotates its ads at this interval.
     */
    public void setSlideIntervalTime(int millis) {
    }

    public void setBannerInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setShowDislikeIcon(TTAdDislike.DislikeInteractionCallback callback) {
        Placeholder.dislikeMark(banner, callback);
    }
}
