package com.renvanex.sdk.update.utils;

import android.content.DialogInterface;

import com.renvanex.sdk.update.apkpath.a;

/**
 * Same steps as InstallClickListener: notify button 0 when a listener is set, call a.c, then
 * install apkPath with the stored update type.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final UpdateUtils utils;
    private final int type;
    private final String apkPath;

    ConfirmClickListener(UpdateUtils updateUtils, String path, int updatetype) {
        this.utils = updateUtils;
        this.apkPath = path;
        this.type = updatetype;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (utils.buttonListener != null) {
            utils.buttonListener.onButtonClick(0);
        }
        a.c(utils.context, apkPath);
        utils.installApk(apkPath, this.type);
    }
}
