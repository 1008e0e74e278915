package com.renvanex.libuniverse.appUpdate.utils;

import android.content.DialogInterface;

import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;

/**
 * Dialog button handler that reports button 0 to the listener, installs the apk at apkPath,
 * then shows the install dialog again with the stored update type.
 */
final class InstallClickListener implements DialogInterface.OnClickListener {
    final UpdateUtils utils;
    private final int type;
    private final String apkPath;

    InstallClickListener(UpdateUtils updateUtils, String path, int updateType) {
        this.utils = updateUtils;
        this.apkPath = path;
        this.type = updateType;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button listener is optional; the install still proceeds when it is null.
        if(utils.eventListener != null){
            utils.eventListener.onButtonClick(0);
        }
        ApkUtils.installApk(utils.context, apkPath);
        utils.showInstallAlertDialog(apkPath, this.type);
    }
}
