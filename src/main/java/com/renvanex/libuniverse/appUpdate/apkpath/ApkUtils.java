package com.renvanex.libuniverse.appUpdate.apkpath;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import io.sigpipe.jbsdiff.Patch;

public class ApkUtils {

    public static final int STATUS_OK = 1;
    public static final int STATUS_NO_OLD_APK = -1;
    public static final int STATUS_NO_PATCH = -2;
    public static final int STATUS_PATCH_FAILED = -3;

    /**
     * Applies the bsdiff patch to the installed APK and writes the new APK; 1 on success, a
     * negative status otherwise.
     */
    public static int apkpath(Context context, String newApkPath, String patchPath) {
        // sourceDir is the installed APK, which the patch must have been made against.
        File oldApk = new File(context.getApplicationInfo().sourceDir);
        File patch = new File(patchPath);
        if (!oldApk.isFile()) {
            return STATUS_NO_OLD_APK;
        }
        if (!patch.isFile()) {
            return STATUS_NO_PATCH;
        }
        File newApk = new File(newApkPath);
        // An existing file at newApkPath is overwritten.
        try (OutputStream out = new FileOutputStream(newApk)) {
            // Both files are read whole into memory.
            Patch.patch(Files.readAllBytes(oldApk.toPath()), Files.readAllBytes(patch.toPath()), out);
            return STATUS_OK;
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written APK is removed, so getDownLoadApkPath does not report it.
            newApk.delete();
            return STATUS_PATCH_FAILED;
        }
    }

    /** Where the patched APK goes: the app's external files folder, which the installer can read. */
    public static String getApkPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Null when external storage is unavailable. The internal files folder is then used
        // instead.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, "update.apk").getAbsolutePath();
    }

    /** The patched APK's path when it is there, else "". */
    public static String getDownLoadApkPath(Context context) {
        String path = getApkPath(context);
        return new File(path).isFile() ? path : "";
    }

    /** Hands the APK to the package installer. */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Needed when the context is not an activity, such as a service or the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
