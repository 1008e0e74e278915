/*
 * Reads the BFCS_QUEUE_ID manifest meta-data of the app's own package as a string.
 */
package com.renvanex.cs.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ToolUtils {

    /**
     * The app's queue id, from the manifest meta-data BFCS_QUEUE_ID; empty when it is missing.
     */
    public static String getQueueId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Using get rather than getString means a numeric manifest value still comes back
            // through String.valueOf, e.g. 123 becomes "123".
            if (info.metaData != null && info.metaData.get("BFCS_QUEUE_ID") != null) {
                return String.valueOf(info.metaData.get("BFCS_QUEUE_ID"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not found falls through to the empty result after the stack trace.
            e.printStackTrace();
        }
        return "";
    }
}
