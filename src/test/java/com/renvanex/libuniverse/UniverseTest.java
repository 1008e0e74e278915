/*
 * Exercises the Universe update flow end to end. It covers building the check URL, asking the
 * StandIns servers for a release, showing the update dialogs, downloading a patch, applying it to
 * the installed APK, handing the result to the installer, and posting reports. Setup installs a
 * version-1.0 APK in a temp dir, prepares a newer release, routes HTTP through the servers and
 * enables Wi-Fi before Universe.onCreate. Services started by the code are not run by Robolectric,
 * so initAppUpdate hands each started UpdateService intent to one UpdateService object by hand.
 */
package com.renvanex.libuniverse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.renvanex.examples.Host;
import com.renvanex.examples.UniverseExample;
import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;
import com.renvanex.libuniverse.appUpdate.download.DownloadListener;
import com.renvanex.libuniverse.appUpdate.download.FileDownloader;
import com.renvanex.libuniverse.appUpdate.service.ActionReceiverService;
import com.renvanex.libuniverse.appUpdate.service.UpdateService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UniverseTest {

    private Path dir;
    private Application app;
    private byte[] installed;
    private byte[] release;
    private StandIns servers;
    private UpdateService service;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("universe");
        app = RuntimeEnvironment.getApplication();
        // Both byte arrays are kept, so a test can build a patch from one to the other and compare
        // the installer's file with the release bytes.
        installed = UniverseExample.install(app, dir);
        release = UniverseExample.newer(installed);
        // Releases that tests publish with UniverseExample.release are placed under dir/releases,
        // which these servers are set up with.
        servers = new StandIns(0, 1, dir.resolve("releases"));
        servers.useAsProxy();
        UniverseExample.wifi(app);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Universe.onCreate(game);
    }

    @After
    public void tearDown() {
        // Calls Universe.onDestroy before stopping the servers.
        Universe.onDestroy();
        servers.stop();
    }

    /** The game asks for the update; the system starts the services it asks for. */
    private void initAppUpdate() {
        service = UniverseExample.system(app);
        Universe.initAppUpdate();
        // This drains every queued started service, but only UpdateService intents are delivered.
        // Other services started on the way are dropped here.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(UpdateService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    private List<Map<String, String>> reportsAfter(int count) throws InterruptedException {
        // The result of waitFor is ignored, so on a timeout the list may be shorter than count and
        // the caller's get fails instead.
        Host.waitFor(() -> servers.report.reports().size() >= count, 10000);
        return servers.report.reports();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.contains(text));
    }

    private static AlertDialog dialogSaying(String text) throws InterruptedException {
        // Polls until the newest alert shows the text. The assert below repeats the check with the
        // actual message as its failure text.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text), 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()), String.valueOf(shadowOf(dialog).getMessage()).contains(text));
        return dialog;
    }

    @Test
    public void configBuildsTheCheckUrl() {
        Config c = Config.getInstance();
        assertEquals("demo_game", c.getAppId());
        assertEquals("http://report.example/monitor/report", c.getReportUrl());
        String code = Device.getUUID();
        assertEquals(36, code.length());
        Helper.init(game);
        assertEquals(code, Device.getUUID());
        String url = Config.getFinalUpdateUrl();
        assertTrue(url, url.startsWith("http://update.example/app/check?env=release&appid=demo_game&channel=official&version=1.0&ip="));
        assertTrue(url, url.contains("&device_code=" + code + "&os=Android+"));
        assertTrue(url, url.contains("&hardware="));
    }

    @Test
    public void compulsoryUpdateRunsThroughTheDialogsToTheInstaller() throws Exception {
        UniverseExample.release(dir, "2.0", "update_type=1", UniverseExample.patch(installed, release));
        initAppUpdate();
        AlertDialog ask = dialogSaying("您的版本过低,需要进行资源更新,约");
        assertEquals("省流量更新", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the positive button starts the download, shown by a ProgressDialog within 2 s.
        assertTrue(Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog), 2000));

        dialogSaying("全新版本下载完成,即刻体验!");
        Intent installer = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file handed to the installer must equal the release bytes, so the patch was applied
        // to the installed APK.
        assertArrayEquals(release, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        assertTrue(logged("onButtonClick type = 0"));
        assertTrue(logged("onPatchApkStatus version = 2.0 type = 1"));

        Map<String, String> report = reportsAfter(1).get(0);
        // A successful update posts one report with status "1" and err_msg "success", tagged with
        // the same device code.
        assertEquals("1", report.get("status"));
        assertEquals("success", report.get("err_msg"));
        assertEquals(Device.getUUID(), report.get("device_code"));
    }

    @Test
    public void generalUpdateDownloadsInTheServiceThenOffersToInstall() throws Exception {
        UniverseExample.release(dir, "2.0", "update_type=0", UniverseExample.patch(installed, release));
        initAppUpdate();
        File apk = new File(ApkUtils.getApkPath(app));
        assertTrue(Host.waitFor(() -> apk.isFile() && apk.length() == release.length, 10000));
        assertArrayEquals(release, Files.readAllBytes(apk.toPath()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, reportsAfter(1).size());

        // A second check finds the prepared APK and offers to install it. The negative button is
        // the one that starts the installer here.
        Universe.initAppUpdate();
        AlertDialog offer = dialogSaying("我们已经为您准备好了安装包");
        assertEquals("取消", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null, 2000));
        assertEquals(apk.getAbsolutePath(), shadowOf(game).getNextStartedActivity().getData().getPath());
        assertTrue(logged("onPatchApkStatus version = 2.0 type = 1"));
        assertTrue(logged("onButtonClick type = 0"));
    }

    @Test
    public void updateServiceChecksWhenWifiComesBack() throws Exception {
        service = UniverseExample.system(app);
        // The service is given the check URL directly, and a connectivity broadcast while Wi-Fi is
        // up triggers exactly one check.
        service.onStartCommand(new Intent(app, UpdateService.class).putExtra("checkURL", Config.getFinalUpdateUrl()), 0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.waitFor(() -> servers.hits("app/check") == 1, 5000));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the Wi-Fi network info means the next broadcast must not start a check. The 500
        // ms wait gives any stray request time to show up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> false, 500);
        assertEquals(1, servers.hits("app/check"));
    }

    @Test
    public void actionReceiverStartsTheUpdateServiceAndKeepsItselfAlive() throws Exception {
        app.getSharedPreferences("checkURLInfo", Context.MODE_PRIVATE).edit().putString("1.0", "http://update.example/app/check?x=1").commit();
        ActionReceiverService receiver = Robolectric.buildService(ActionReceiverService.class).create().get();
        AlarmManager alarms = (AlarmManager) receiver.getSystemService(Context.ALARM_SERVICE);
        // The receiver schedules a repeating alarm every 600,000 ms, which is 10 minutes, whose
        // intent targets the receiver service itself.
        assertEquals(600_000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
        assertEquals(ActionReceiverService.class.getName(),
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Host.waitFor(() -> false, 100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://update.example/app/check?x=1", started.getStringExtra("checkURL"));
    }

    @Test
    public void checkWithNoNewerReleaseDoesNothing() throws Exception {
        // The release version equals the installed 1.0, so the check gets one hit and produces no
        // dialog and no report.
        UniverseExample.release(dir, "1.0", "update_type=1", UniverseExample.patch(installed, release));
        initAppUpdate();
        assertTrue(Host.waitFor(() -> servers.hits("app/check") == 1, 5000));
        Host.waitFor(() -> false, 500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(servers.report.reports().isEmpty());
    }

    @Test
    public void badAnswerAndHttpErrorAreReported() throws Exception {
        // A non-numeric update_type makes the answer unusable and is reported with err_code 2.
        UniverseExample.release(dir, "2.0", "update_type=soon", UniverseExample.patch(installed, release));
        initAppUpdate();
        assertEquals("2", reportsAfter(1).get(0).get("err_code"));

        // The refused check answers HTTP 503, which gives err_code 4, status "0", and the response
        // code in err_msg.
        servers.refuse("app/check", 1);
        Universe.initAppUpdate();
        Map<String, String> report = reportsAfter(2).get(1);
        assertEquals("4", report.get("err_code"));
        assertEquals("response code = 503", report.get("err_msg"));
        assertEquals("0", report.get("status"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedPatchIsReportedAndSaidSo() throws Exception {
        byte[] broken = UniverseExample.patch(installed, release);
        // Keeps the first 40 bytes of the patch and zeroes the rest, so the download succeeds but
        // applying the patch fails.
        Arrays.fill(broken, 40, broken.length, (byte) 0);
        UniverseExample.release(dir, "2.0", "update_type=1", broken);
        initAppUpdate();
        dialogSaying("资源更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogSaying("下载过程中遇到了点小问题");
        Map<String, String> report = reportsAfter(1).get(0);
        assertEquals("6", report.get("err_code"));
        assertEquals("status = " + ApkUtils.STATUS_PATCH_FAILED, report.get("err_msg"));
        assertTrue(logged("onPatchApkStatus version = 2.0 type = " + ApkUtils.STATUS_PATCH_FAILED));
        // After a failed patch no APK file is left at the install path.
        assertFalse(new File(ApkUtils.getApkPath(app)).exists());
    }

    @Test
    public void failedDownloadIsReportedAndSaidSo() throws Exception {
        UniverseExample.release(dir, "2.0", "update_type=1", UniverseExample.patch(installed, release));
        initAppUpdate();
        AlertDialog ask = dialogSaying("资源更新");
        // The refusal is set after the dialog is up but before the click, so the check succeeds
        // and only the patch download fails.
        servers.refuse("app/patch/2.0", 1);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogSaying("下载过程中遇到了点小问题");
        assertEquals(String.valueOf(FileDownloader.ERROR_DOWNLOAD), reportsAfter(1).get(0).get("err_code"));
    }

    @Test
    public void partialDownloadResumes() throws Exception {
        byte[] patch = UniverseExample.patch(installed, release);
        UniverseExample.release(dir, "2.0", "update_type=1", patch);
        int half = patch.length / 2;
        // Puts half the patch where the downloader saves it, e.g. a 1000-byte patch leaves 500
        // bytes. The constructor reports that 500 as already downloaded.
        Files.write(new File(app.getFilesDir(), "patch_2.0").toPath(), Arrays.copyOf(patch, half));
        List<Integer> progress = new ArrayList<>();
        boolean[] done = new boolean[1];
        ArrayList<String> urls = new ArrayList<>(List.of("http://cdn1.example/gone", "http://update.example/app/patch/2.0"));
        // The first URL is refused, so the downloader has to fall through to the second one.
        servers.refuse("gone", 0);
        FileDownloader loader = new FileDownloader(app, urls, app.getFilesDir(), new DownloadListener() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onProgress(int downloadSize, int totalSize) {
                progress.add(downloadSize);
            }

            public void onError(int errCode, String message) {
            }
        }, "2.0");
        // The size is known before startDownload, so the constructor already asked the server. The
        // save file stays null until the download runs.
        assertEquals(patch.length, loader.getFileSize());
        assertEquals(half, loader.getDownLoadSize());
        assertNull(loader.getSaveFile());
        loader.startDownload();
        // startDownload returns only after onSuccess, so the flag can be checked right away.
        assertTrue(done[0]);
        // The first progress value is above half, so the download went on from the saved bytes
        // instead of starting at zero.
        assertTrue(progress.get(0) > half);
        assertArrayEquals(patch, Files.readAllBytes(loader.getSaveFile().toPath()));
    }
}
