package com.renvanex.libuniverse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Helper {

    static final String PREFS = "universe";
    static final String KEY_DEVICE_CODE = "device_code";

    /** On the first start, makes the device code that Device.getUUID() gives from then on. */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only the first call makes a code. Later calls keep the stored one.
        if (!prefs.contains(KEY_DEVICE_CODE)) {
            // commit writes synchronously, so the code is stored before init returns.
            prefs.edit().putString(KEY_DEVICE_CODE, UUID.randomUUID().toString()).commit();
        }
    }
}
