/*
 * Stand-in for the ad SDK (an ad service, not to be had here): only the members that the ad
 * plug-in calls, with placeholder ads that show, so that the plug-in's code runs.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The view of a placeholder ad: a solid block that names the ad and its slot. */
class Placeholder {

    static TextView view(Context context, AdSlot slot, String kind) {
        TextView view = new TextView(context);
        view.setText("广告 " + kind + " " + slot.codeId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFFE0702B);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                slot.width > 0 ? slot.width : ViewGroup.LayoutParams.MATCH_PARENT,
                slot.height > 0 ? slot.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** Adds a small close mark to the ad; tapping it chooses the first dislike reason. */
    static void dislikeMark(FrameLayout ad, final TTAdDislike.DislikeInteractionCallback callback) {
        TextView close = new TextView(ad.getContext());
        close.setText(" × ");
        close.setBackgroundColor(0xFF555555);
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(v -> callback.onSelected(0, "不感兴趣"));
        ad.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
    }
}
