package com.renvanex.libuniverse.appUpdate.utils;

import android.content.DialogInterface;

import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;

/**
 * Same steps as InstallClickListener: notify button 0 when a listener is set, install apkPath, then
 * show the install dialog again with the stored update type.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final UpdateUtils utils;
    private final int type;
    private final String apkPath;

    ConfirmClickListener(UpdateUtils updateUtils, String path, int updateType) {
        this.utils = updateUtils;
        this.apkPath = path;
        this.type = updateType;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (utils.eventListener != null) {
            utils.eventListener.onButtonClick(0);
        }
        ApkUtils.installApk(utils.context, apkPath);
        utils.showInstallAlertDialog(apkPath, this.type);
    }
}
