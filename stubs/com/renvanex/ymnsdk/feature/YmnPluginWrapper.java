/*
 * Stand-in for the plug-in host's base class (the host is the maker's own and not to be had). The
 * host calls onInit with its context or activity, then the plug-in's @YFunction methods; results
 * that the plug-in sends go to the listener that the host sets.
 */
package com.renvanex.ymnsdk.feature;

import android.app.Activity;
import android.content.Context;

import com.renvanex.ymnsdk.util.Logger;

public abstract class YmnPluginWrapper {

    public interface ResultListener {
        void onResult(int code, String result);
    }

    private static ResultListener resultListener;

    private Context context;

    public static void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void onInit(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return (Activity) context;
    }

    public void sendResult(int code, String result) {
        Logger.e(getPluginName(), "sendResult " + code + " " + result);
        if (resultListener != null) {
            resultListener.onResult(code, result);
        }
    }

    public abstract String getPluginId();

    public abstract String getPluginName();

    public abstract int getPluginVersion();

    public abstract String getSdkVersion();
}
