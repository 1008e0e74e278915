/*
 * Stand-in for the ad SDK (an ad service, not to be had here): only the members that the ad
 * plug-in calls, with placeholder ads that show, so that the plug-in's code runs.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;

/**
 * render() reports the render, and the show when the ad's view is already on screen (a banner);
 * showInteractionExpressAd shows it in a dialog, whose dismissal reports onAdDismiss.
 */
public class TTNativeExpressAd {

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    private final FrameLayout view;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(View placeholder) {
        view = new FrameLayout(placeholder.getContext());
        view.addView(placeholder);
        placeholder.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(view, 1);
            }
        });
    }

    public View getExpressAdView() {
        return view;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        Placeholder.dislikeMark(view, callback);
    }

    public void setSlideIntervalTime(int millis) {
    }

    public void render() {
        if (listener == null) {
            return;
        }
        listener.onRenderSuccess(view, view.getChildAt(0).getLayoutParams().width, view.getChildAt(0).getLayoutParams().height);
        if (view.isAttachedToWindow()) {
            listener.onAdShow(view, 1);
        }
    }

    public void showInteractionExpressAd(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> {
            if (listener instanceof AdInteractionListener) {
                ((AdInteractionListener) listener).onAdDismiss();
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onAdShow(view, 1);
        }
    }

    public void destroy() {
        listener = null;
    }
}
