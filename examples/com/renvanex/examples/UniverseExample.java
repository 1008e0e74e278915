/*
 * Walks an app update end to end under Robolectric. It writes a random installed APK, builds a
 * larger release from it and diffs the two with jbsdiff. The patch and update.properties go into a
 * releases folder that StandIns serves through the proxy settings. With Wi-Fi faked and
 * UpdateService bound by hand, it calls Universe.onCreate and initAppUpdate and forwards the
 * started services. It then clicks the positive button and waits for a progress dialog and then an
 * installer intent. Last, it checks the patched APK byte for byte against the release.
 */
package com.renvanex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvanex.libuniverse.Config;
import com.renvanex.libuniverse.Universe;
import com.renvanex.libuniverse.appUpdate.service.UpdateService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.sigpipe.jbsdiff.Diff;
import server.StandIns;

/**
 * U1 and U2: plays the game's activity and the device. The installed APK is a file of this run, a
 * compulsory release 2.0 with its bsdiff patch lies in the update stand-in; the game calls Universe.onCreate and initAppUpdate, and the example answers the
 * dialogs as a player would, printing each step.
 */
@RunWith(RobolectricTestRunner.class)
public class UniverseExample {

    @Test
    public void run() throws Exception {
        Path dir = Files.createTempDirectory("universe");
        Application app = RuntimeEnvironment.getApplication();
        // install sets sourceDir, which ApkUtils.apkpath reads as the old APK, so it must run
        // before anything patches.
        byte[] installed = install(app, dir);
        byte[] release = newer(installed);
        release(dir, "2.0", "update_type=1", patch(installed, release));
        StandIns servers = new StandIns(0, 1, dir.resolve("releases"));
        servers.useAsProxy();
        // Reports an active, connected Wi-Fi network, which Device.getNetEnvName turns into
        // "wifi".
        wifi(app);
        // Registers the binder before initAppUpdate runs, so a bindService to UpdateService made
        // during it receives this service's binder.
        UpdateService service = system(app);

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Universe.onCreate(game);
        System.out.println("check URL: " + Config.getFinalUpdateUrl());
        Universe.initAppUpdate();
        // Robolectric only records startService calls, so this loop drains each recorded intent.
        // It runs onStartCommand by hand for UpdateService and only prints the others.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + started.getComponent().getShortClassName());
            if (started.getComponent().getClassName().equals(UpdateService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }

        // Each wait runs the main looper in 50 ms steps for up to 10 s, because the check and the
        // download finish asynchronously.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(ask).getMessage() + " [" + ask.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        // After this click the next wait expects a ProgressDialog among the shown dialogs.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog), 10000);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        System.out.println("progress dialog: " + shadowOf(progress).getMessage() + (progress.isShowing() ? " (showing)" : ""));
        // peek leaves the intent in place, so getNextStartedActivity can take it on the next line.
        Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null, 10000);
        Intent installer = shadowOf(game).getNextStartedActivity();
        System.out.println("installer intent: " + installer);
        // The intent's data path is read as a file path, which holds for a file: URI.
        File apk = new File(installer.getData().getPath());
        // True only if patching the installed bytes reproduced release exactly.
        System.out.println("new APK is release 2.0: " + Arrays.equals(release, Files.readAllBytes(apk.toPath())));
        System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        System.out.println("reports: " + servers.report.reports());
        Universe.onDestroy();
        servers.stop();
    }

    /** Makes the installed APK: a file of random bytes that the app's sourceDir names. */
    public static byte[] install(Application app, Path dir) throws Exception {
        // Seed 1 gives the same 65536 bytes on every run.
        byte[] installed = new byte[64 * 1024];
        new Random(1).nextBytes(installed);
        app.getApplicationInfo().sourceDir = Files.write(dir.resolve("installed.apk"), installed).toString();
        return installed;
    }

    /** A newer APK: the installed one with a changed part and more bytes. */
    public static byte[] newer(byte[] installed) {
        // copyOf pads the 4096 extra bytes with zeros, and bytes 1000 to 2999 are then set to 7.
        // The release is 69632 bytes and differs in 2000 bytes plus the tail.
        byte[] release = Arrays.copyOf(installed, installed.length + 4096);
        Arrays.fill(release, 1000, 3000, (byte) 7);
        return release;
    }

    public static byte[] patch(byte[] from, byte[] to) throws Exception {
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // A bsdiff patch turning from into to, the format Patch.patch in ApkUtils applies.
        Diff.diff(from, to, patch);
        return patch.toByteArray();
    }

    /** Puts a release in the update stand-in's folder dir/releases. */
    public static void release(Path dir, String version, String properties, byte[] patch) throws Exception {
        // The layout is releases/<version>/patch and releases/<version>/update.properties, e.g.
        // releases/2.0/patch; createDirectories also succeeds when the folder exists.
        Path folder = Files.createDirectories(dir.resolve("releases").resolve(version));
        Files.write(folder.resolve("patch"), patch);
        Files.writeString(folder.resolve("update.properties"), properties);
    }

    public static void wifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are type TYPE_WIFI, subtype 0, available and connected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the per-type entry and the active network are set, so lookups by type and
        // getActiveNetworkInfo agree.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Plays the system's part for UpdateService: creates it and hands its binder to bindService. */
    public static UpdateService system(Application app) {
        // create() runs onCreate once; the same instance later gets onStartCommand from the loop
        // in run.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.onBind(new Intent(app, UpdateService.class)));
        return service;
    }
}
