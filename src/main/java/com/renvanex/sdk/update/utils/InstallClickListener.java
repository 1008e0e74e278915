package com.renvanex.sdk.update.utils;

import android.content.DialogInterface;

import com.renvanex.sdk.update.apkpath.a;

/**
 * Dialog button handler that reports button 0 to the listener, calls a.c, then installs the apk at
 * apkPath with the stored update type.
 */
final class InstallClickListener implements DialogInterface.OnClickListener {
    final UpdateUtils utils;
    private final int type;
    private final String apkPath;

    InstallClickListener(UpdateUtils updateUtils, String path, int updatetype) {
        this.utils = updateUtils;
        this.apkPath = path;
        this.type = updatetype;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button listener is optional; the install still proceeds when it is null.
        if(utils.buttonListener != null){
            utils.buttonListener.onButtonClick(0);
        }
        a.c(utils.context, apkPath);
        utils.installApk(apkPath, this.type);
    }
}
