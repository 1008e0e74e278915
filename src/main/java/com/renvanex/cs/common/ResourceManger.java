/*
 * Looks up resource ids by name at runtime in the context's own package, giving 0 when the context
 * is null or is an Activity that is finishing.
 */
package com.renvanex.cs.common;

import android.app.Activity;
import android.content.Context;

public class ResourceManger {
    /**
     * Returns 0 for an unusable context without touching resources; otherwise getIdentifier also
     * returns 0 when no resource has that name and type.
     */
    public static int getId(Context mContext, String rid, String item) {
        if (mContext == null
                || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
            return 0;
        }

        return mContext.getResources().getIdentifier(rid, item,
                mContext.getPackageName());
    }

    public static int getId(Context mContext, String attrId) {
        // 返回identifier 在R文件中生的sID
        String[] strs = attrId.split("\\.");
        int id = 0;
        if (isVaildContent(mContext)) {
            String packageName = mContext.getPackageName();
            id = mContext.getResources().getIdentifier(strs[2], strs[1],
                    packageName);
        }

        return id;
    }

    public static boolean isVaildContent(Context mContext) {
        return null != mContext
                && !(mContext instanceof Activity && ((Activity) mContext)
                        .isFinishing());
    }
}
