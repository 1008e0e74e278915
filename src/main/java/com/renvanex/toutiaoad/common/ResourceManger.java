/*
 * Looks up Android resource ids by name at runtime and returns 0 when the context is null or is an
 * Activity that is already finishing. The two-argument getId takes a dotted reference string, uses
 * isVaildContent as its guard, and resolves against the app's own package.
 */
package com.renvanex.toutiaoad.common;

import android.app.Activity;
import android.content.Context;

public class ResourceManger {

    public static int getId(Context context, String name, String defType) {
        int id = 0;
        if (context != null) {
            if(context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    id = context.getResources().getIdentifier(name, defType, context.getPackageName());
                }
            }else {
                id = context.getResources().getIdentifier(name, defType, context.getPackageName());
            }
        }
        return id;
    }

    public static int getId(Context context, String sign) {
        // For example "R.id.toutiao_banner_container" splits into "R", "id" and
        // "toutiao_banner_container", so strs[1] is the resource type and strs[2] the name.
        String[] strs = sign.split("\\.");
        int id = 0;
        if (isVaildContent(context)) {
            String name = context.getPackageName();
            id = context.getResources().getIdentifier(strs[2], strs[1], name);
        }
        return id;
    }

    /**
     * Returns true for any non-null non-Activity context, and for an Activity only while
     * isFinishing() is false.
     */
    public static boolean isVaildContent(Context context) {
        boolean result = false;
        if (context != null) {
            if(context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    result = true;
                }
            }else {
                result = true;
            }
        }
        return result;
    }


}
