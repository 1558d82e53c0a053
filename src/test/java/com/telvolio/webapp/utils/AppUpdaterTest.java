/*
 * Drives MainActivity's status and update checks end to end under Robolectric, with an
 * UpdateServer on loopback answering from JSON that each test supplies. launch writes that JSON
 * with the APK bytes and builds a fresh activity; the server starts on the first launch of a test,
 * and later launches only rewrite the data, which UpdateServer reads again on every request. The
 * helpers then poll through StandIn.idleUntil for a showing dialog, the installer intent or the
 * notification count, while signApk sets the signatures reported for the installed app and for
 * update.apk. stopServer dereferences server, so every test here calls launch at least once.
 */
package com.telvolio.webapp.utils;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ktbtxs.kenzvhq.R;
import com.telvolio.webapp.StandIn;
import com.telvolio.webapp.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update flow, run from MainActivity against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    /**
     * Passed to StandIn.write with every JSON; a finished download of update.apk is compared with
     * these bytes one for one.
     */
    private static final byte[] APK = "release 2".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Location where a download is expected to land, on external storage that setUp marks as
     * mounted; the installer intent's data and the archive info that signApk registers both use
     * this exact path.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
    /**
     * Null until the first launch of a test, which is why launch checks it before starting a
     * second server.
     */
    private UpdateServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tests start on mobile data; the Wi-Fi test switches the network before its first launch.
        StandIn.setNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the data JSON: the status section answers code 200 for appKey demo-app-key, and the
     * update section offers version vNo for mchId 10001 with the given force string. UpdateServer
     * rewrites the relative path into a URL on itself. Tests use vNo 2 for a newer release and 1
     * for none; for example, release(1, "0") makes the app remove a stale update.apk and show no
     * dialog.
     */
    private static String release(int vNo, String force) {
        return "{\"apps\": {\"demo-app-key\": {\"code\": \"200\"}}, \"releases\": {\"10001\": {\"code\": \"200\", \"msg\": \"新版本\","
                + " \"datas\": {\"v_no\": " + vNo + ", \"path\": \"/files/update-2.apk\", \"force\": \"" + force + "\"}}}}";
    }

    /**
     * Starts the server once per test and afterwards only rewrites the data in the same folder, so
     * a second launch is answered from its own JSON; setup() then creates, starts and resumes the
     * activity, whose startup makes the calls.
     */
    private MainActivity launch(String json) throws IOException {
        if (server == null) {
            server = StandIn.start(StandIn.write(folder.getRoot(), json, APK));
        } else {
            StandIn.write(folder.getRoot(), json, APK);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * ShadowDialog.getLatestDialog keeps returning the last dialog across launches, so a caller
     * expecting a new one must reset it first, or this returns the old dialog if it is still
     * showing.
     */
    private static Dialog shownDialog() throws InterruptedException {
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The archive information that a device would read from update.apk, signed as the app or not.
     */
    private void signApk(boolean asTheApp) {
        PackageManager pm = app.getPackageManager();
        // The installed app and the archive get either the same signature bytes or different ones,
        // so a test can make update.apk match the app or not; with a mismatch, the app deletes the
        // file and does not install it.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(asTheApp ? "0a0b" : "0c0d")};
        // Bound to the absolute path of update.apk, so it only applies when the app reads the
        // archive at that path.
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    /**
     * The intent of the system installer, once it has been started.
     */
    private Intent awaitInstaller(MainActivity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // One-element array so the lambda can hand the result back out.
        Intent[] installer = new Intent[1];
        StandIn.idleUntil(() -> {
            // Drains every activity started so far and keeps the last ACTION_VIEW intent; the
            // drained intents are consumed and are no longer visible to later checks.
            for (Intent started = shadow.getNextStartedActivity(); started != null; started = shadow.getNextStartedActivity()) {
                if (Intent.ACTION_VIEW.equals(started.getAction())) {
                    installer[0] = started;
                }
            }
            return installer[0] != null;
        });
        return installer[0];
    }

    private int notifications() {
        // A running download keeps one notification posted, so tests read 1 while it runs and wait
        // for 0 as the sign that it has ended.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void statusNoticeClosesTheAppOnlyWhenForcedToClose() throws Exception {
        // Code -1 in the status answer makes the app show this notice; %s is the force flag,
        // filled first with "0" and then with "1".
        String notice = "{\"apps\": {\"demo-app-key\": {\"code\": \"-1\", \"msg\": \"系统维护中\", \"datas\": {\"title\": \"公告\","
                + " \"site\": \"www.example.org\", \"sign\": \"运营团队\", \"force\": \"%s\", \"close\": 1}}}, \"releases\": {}}";
        MainActivity activity = launch(String.format(notice, "0"));
        Dialog dialog = shownDialog();
        assertEquals("公告", ((TextView) dialog.findViewById(R.id.message_title)).getText().toString());
        assertEquals("系统维护中", ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
        assertEquals("www.example.org", ((TextView) dialog.findViewById(R.id.message_site)).getText().toString());
        assertEquals("运营团队", ((TextView) dialog.findViewById(R.id.message_sign)).getText().toString());
        assertEquals(" 确定", ((TextView) dialog.findViewById(R.id.message_button)).getText().toString());
        dialog.findViewById(R.id.message_button).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Without this reset, shownDialog could return the closed first notice instead of waiting
        // for the second launch's.
        ShadowDialog.reset();
        // The same server is answered from the new data; with force "1", the button also finishes
        // the activity.
        activity = launch(String.format(notice, "1"));
        shownDialog().findViewById(R.id.message_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpdateDownloadsAfterThePermissionAndInstalls() throws Exception {
        // With force "1", the confirm dialog cannot be cancelled and its cancel button is hidden.
        MainActivity activity = launch(release(2, "1"));
        Dialog dialog = shownDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_cancel).getVisibility());
        assertEquals("新版本", ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString());
        // Storage permission is not granted yet, so confirming only requests it with code 120 and
        // nothing downloads.
        dialog.findViewById(R.id.confirm_ok).performClick();
        assertEquals(120, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The archive info is registered before the permission result, because the download that
        // result starts may finish and be checked at once.
        signApk(true);
        // An entry in the cache folder that the test expects to be gone once the update has been
        // installed.
        File browserCache = new File(app.getCacheDir(), "page.cache");
        browserCache.createNewFile();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand; code 120 with a grant starts the download, which posts
        // its notification before this call returns.
        activity.onRequestPermissionsResult(120, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, notifications());

        Intent installer = awaitInstaller(activity);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // On success, the downloaded version string is kept in preferences under
        // updateVersionCode.
        assertEquals("2", PrefsUtils.get(app, "updateVersionCode", ""));
        assertFalse(browserCache.exists());
        assertEquals(0, notifications());
    }

    @Test
    public void refusedPermissionLeadsToTheSettingsScreen() throws Exception {
        // With this flag stored and the permission not granted, confirming shows an AlertDialog
        // pointing to settings rather than a permission request.
        PrefsUtils.put(app, "permission_storage_key", "1");
        MainActivity activity = launch(release(2, "0"));
        shownDialog().findViewById(R.id.confirm_ok).performClick();

        AlertDialog settingsDialog = (AlertDialog) shownDialog();
        assertEquals("需要您开启存储权限!", ((TextView) settingsDialog.findViewById(android.R.id.message)).getText().toString());
        settingsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the pending main-looper work from the click so that the settings activity has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Settings opens for a result with code 1200; returning from it, with the permission
        // granted in the meantime, starts the download.
        assertEquals(1200, settings.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(1, notifications());
        StandIn.idleUntil(() -> notifications() == 0);
    }

    @Test
    public void downloadsThatFailOrDoNotMatchAreNotInstalled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch(release(1, "0"));
        // UpdateServer serves any name under files/ from its files folder by the last path
        // segment, and answers 404 for a name it lacks.
        String files = StandIn.serverUrl() + "files/";

        // a release path that the server does not have
        new AppUpdater(activity).startNotifiedDownload(files + "update-3.apk", "3");
        StandIn.idleUntil(() -> notifications() == 0);
        assertFalse(apk.exists());

        // an APK that is not signed as the app
        signApk(false);
        // This time the file exists on the server, but its signature does not match, so it is
        // removed, no version is stored and no installer starts.
        new AppUpdater(activity).startNotifiedDownload(files + "update-2.apk", "2");
        StandIn.idleUntil(() -> notifications() == 0);
        assertFalse(apk.exists());
        assertEquals("", PrefsUtils.get(app, "updateVersionCode", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onWifiTheUpdateDownloadsSilentlyAndIsOfferedNextTime() throws Exception {
        // On Wi-Fi with force "2", the launch downloads in the background with no dialog.
        StandIn.setNetwork(ConnectivityManager.TYPE_WIFI);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(release(2, "2"));
        // The stored version code is the only sign that the silent download finished.
        StandIn.idleUntil(() -> "2".equals(PrefsUtils.get(app, "updateVersionCode", "")));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertNull(ShadowDialog.getLatestDialog());

        signApk(true);
        // The second launch finds update.apk present and offers it; confirming starts the
        // installer on that file.
        MainActivity activity = launch(release(2, "2"));
        shownDialog().findViewById(R.id.confirm_ok).performClick();
        assertEquals(Uri.fromFile(apk), awaitInstaller(activity).getData());
    }

    @Test
    public void onMobileDataTheOfferedUpdateIsDownloadedWithProgress() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signApk(true);
        // An empty force string on mobile data gives the offer dialog; the permission is already
        // granted, so confirming starts the download and its notification at once.
        MainActivity activity = launch(release(2, ""));
        Dialog dialog = shownDialog();
        assertEquals("发现最新版本", ((TextView) dialog.findViewById(R.id.confirm_title)).getText().toString());
        dialog.findViewById(R.id.confirm_ok).performClick();
        assertEquals(1, notifications());
        assertEquals(Uri.fromFile(apk), awaitInstaller(activity).getData());
    }

    @Test
    public void noNewerVersionDeletesAStaleApk() throws Exception {
        // A leftover update.apk; with v_no 1, the app deletes it and shows no dialog.
        Files.write(apk.toPath(), APK);
        launch(release(1, "0"));
        StandIn.idleUntil(() -> !apk.exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedStatusCallStillAsksForTheUpdate() throws Exception {
        // Only the status object matches the search text, because the release's code is followed
        // by more fields; as a bare string, it makes the server's handler fail when reading it as
        // an object, so the status call gets no usable answer.
        launch(release(2, "0").replace("{\"code\": \"200\"}", "\"not an answer\""));
        assertEquals("发现最新版本", ((TextView) shownDialog().findViewById(R.id.confirm_title)).getText().toString());
    }
}
