/*
 * Checks the server for a newer build, asks the user through dialogs chosen by the returned force
 * flag and network type, downloads the APK to update.apk in external storage, and installs it only
 * if its package name and signatures match the running app. checkUpdate first queries app status:
 * a missing body stops the flow, a "200" code or a failed call moves on to fetchUpdateInfo, and
 * any other code goes straight to handleUpdateMode. Downloads run through ApkDownloader; in
 * notification mode updateHandler turns its messages into a progress notification and calls
 * installApk on success. When storage permission is missing, the Context is cast to MainActivity,
 * so it must be that activity.
 */
package com.telvolio.webapp.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.telvolio.webapp.MainApplication;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.dialog.ConfirmDialog;
import com.telvolio.webapp.dialog.MessageDialog;
import com.telvolio.webapp.manager.AppManager;
import com.telvolio.webapp.modes.UpdateMode;
import com.ktbtxs.kenzvhq.R;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUpdater {

    /**
     * Kept as fields so dismissDialogs can close whichever dialog is showing; each new dialog
     * replaces the previous reference.
     */
    private ConfirmDialog updateDialog = null;
    private MessageDialog messageDialog = null;
    private Context context;

    // 下载通知控制器
    private NotificationManager notificationManager;
    /**
     * Both are created by showDownloadNotification and read by updateHandler, so they stay null
     * until a notified download has started.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * One fixed file shared by download, install and cleanup, so only one pending update exists at
     * a time and a new download replaces it.
     */
    private String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "update.apk";

    /**
     * 是否使用系统通知显示下载进度
     */
    private boolean useNotification = true;
    /**
     * downloadUrl and versionCode carry the request from the start methods to downloadApk, which
     * takes no arguments and can be called again once permission is granted.
     */
    private String downloadUrl;
    private String versionCode;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public void checkUpdate(String mchId) {
        // A network type of 0 skips the whole check; no request is sent and no dialog appears.
        if (AppUtils.getNetworkType(context) == 0) {
            return;
        }
        MainApplication.getServerAPI().checkAppStatus(AppConfig.getInstance(context).appKey).enqueue(new Callback<UpdateMode>() {

            @Override
            public void onResponse(Call<UpdateMode> call, Response<UpdateMode> response) {

                if (response.body() == null) {
                    return;
                }
                UpdateMode updateMode = response.body();
                if (updateMode == null) {
                    fetchUpdateInfo(AppConfig.getInstance(context).mchId);
                } else if (updateMode != null && "200".equals(updateMode.getCode())) {
                    fetchUpdateInfo(AppConfig.getInstance(context).mchId);
                } else {
                    handleUpdateMode(updateMode);

                }
            }

            @Override
            public void onFailure(Call<UpdateMode> call, Throwable t) {
                Log.d("tag", t.toString());
                // A failed status call does not block the update; the version request is still
                // made.
                fetchUpdateInfo(AppConfig.getInstance(context).mchId);
            }
        });
    }

    private void fetchUpdateInfo(String mchId) {
        // Sends the stored mchId and appToken with the installed version code; a reply with a body
        // drives handleUpdateMode, and failures are only logged.
        MainApplication.getServerAPI().checkUpdate(AppConfig.getInstance(context).mchId, AppConfig.getInstance(context).appToken, String.valueOf(AppUtils.getVersionCode(context)), mchId).enqueue(new Callback<UpdateMode>() {

            @Override
            public void onResponse(Call<UpdateMode> call, Response<UpdateMode> response) {

                if (response.body() == null) {
                    return;
                }
                UpdateMode updateMode = response.body();
                handleUpdateMode(updateMode);
            }

            @Override
            public void onFailure(Call<UpdateMode> call, Throwable t) {
                Log.d("tag", t.toString());
            }
        });
    }


    /**
     * 启动静默下载<br>
     * 下载进度不会显示在通知栏
     */
    public void startSilentDownload(String path, String versionCode) {
        this.downloadUrl = path;
        this.versionCode = versionCode;
        // The mode is set before the permission check so a later downloadApk call, after the user
        // grants access, keeps the chosen mode.
        useNotification = false;
        if (checkStoragePermission()) {
            downloadApk();
        }
    }

    /**
     * 启动通知栏下载<br>
     * 下载进度将显示在通知栏上
     */
    public void startNotifiedDownload(String path, String versionCode) {
        this.downloadUrl = path;
        this.versionCode = versionCode;
        useNotification = true;
        if (checkStoragePermission()) {
            downloadApk();
        }

    }

    /**
     * Returns true only when write access is already granted. Otherwise it either asks the system
     * with request code 120, or, after a permanent refusal, offers a dialog that opens the app's
     * settings with request code 1200; both paths return false and the download waits for the
     * caller to try again.
     */
    private boolean checkStoragePermission() {
        int permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

            // permission_storage_key records that the request was made once; without it a false
            // shouldShowRequestPermissionRationale could not tell a first request from a permanent
            // refusal.
            String askedBefore = PrefsUtils.get(context, "permission_storage_key", "");
            if (TextUtils.isEmpty(askedBefore) || ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (TextUtils.isEmpty(askedBefore)) {
                    PrefsUtils.put(context, "permission_storage_key", "1");
                }
                ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 120);
                return false;

            } else {
                new AlertDialog.Builder(context)
                        .setMessage("需要您开启存储权限!")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //引导用户到设置中去进行设置
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                ((MainActivity) context).startActivityForResult(intent, 1200);
                            }
                        })
                        .create()
                        .show();
                return false;
            }

        } else {
            return true;
        }
    }

    public void downloadApk() {
        // Notification mode deletes the old update.apk first and does nothing if external storage
        // is not mounted; silent mode skips both and passes no handler, so no install is triggered
        // from here.
        if (useNotification) {
            // 首先判断sdcard是否存在
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                // 准备本地文件
                File apkFile = new File(apkPath);
                if (apkFile.exists()) {
                    apkFile.delete();
                }

                showDownloadNotification();

                // apk下载器
                ApkDownloader apkDownloader = new ApkDownloader();
                // The notification is created before the download thread starts, so the builder
                // and manager exist when message 1 arrives.
                apkDownloader.startDownloadWithHandler(context, downloadUrl, apkPath, versionCode, updateHandler);
            }

        } else {

            ApkDownloader apkDownloader = new ApkDownloader();
            apkDownloader.startDownload(context, downloadUrl, apkPath, versionCode);

        }
    }

    /**
     * 更新界面的Handler
     */
    private Handler updateHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that constructed this
        // AppUpdater, so construction must happen on a thread with a Looper, such as the main
        // thread, where these messages are then handled.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 1: // 开始下载
                    notificationBuilder.setContentTitle("开始下载...");
                    notificationManager.notify(0, notificationBuilder.build());
                    break;
                case 2: // 下载中(修改进度)
                    int percent = msg.arg1;
                    // A fixed maximum of 100 matches the whole-percent arg1 that ApkDownloader
                    // sends.
                    notificationBuilder.setProgress(100, percent, false);
                    notificationBuilder.setContentTitle("正在下载...");
                    notificationBuilder.setContentText("正在下载...");
                    notificationManager.notify(0, notificationBuilder.build());
                    break;
                case 3: // 下载失败
                    // Id 0 is the notification posted by showDownloadNotification, so cancelling
                    // it removes the ongoing progress entry.
                    notificationManager.cancel(0);
                    break;
                case 4: // 下载成功，安装
                    notificationManager.cancel(0);
                    installApk(new File(apkPath));
                    break;
                default:
                    break;

            }
        }
    };

    private void installApk(File file) {
        // An APK with a different package name or signing is discarded together with its stored
        // version, so the next check downloads again instead of offering it.
        if (!hasSameSignature(file)) {
            PrefsUtils.remove(context, "updateVersionCode");
            if (file.exists()) {
                file.delete();
            }
            return;
        }
        X5Browser.clearCacheFolder(context, 0);
        AppUtils.installApk(context, file);
    }

    private boolean hasSameSignature(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // Missing archive info, an empty signature list or a different package name all count
            // as a mismatch.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so the archive must carry the same
            // signatures in the same order as the installed package.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 显示“正在下载”的通知
     */
    private void showDownloadNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context);

        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_ONE_SHOT lets the tap intent that opens MainActivity be used only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 200, intent, PendingIntent.FLAG_ONE_SHOT);

        notificationBuilder.setContentIntent(contentIntent).setContentTitle("准备下载...").setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true).setAutoCancel(false).setSmallIcon(R.mipmap.ic_launcher).setProgress(100, 0, false);

        Notification notification = notificationBuilder.build();

        notificationManager.notify(0, notification);
    }

    public void dismissDialogs() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    public void handleUpdateMode(final UpdateMode updateMode) {

        // firstPostTime is written once, as epoch milliseconds, on the first handled reply, and is
        // not overwritten here.
        String firstPostTime = PrefsUtils.get(context, "firstPostTime", "");
        if (TextUtils.isEmpty(firstPostTime)) {//首次记录请求时间
            long time = new Date().getTime();
            PrefsUtils.put(context, "firstPostTime", "" + time);
        }

        // ERROR_CODE shows a message dialog; if force is "1" and close is 1, its button exits the
        // app instead of only hiding the dialog.
        if (TextUtils.equals(updateMode.getCode(), UpdateMode.ERROR_CODE)) {

            messageDialog = new MessageDialog(context, updateMode.getMsg(), new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    messageDialog.hide();

                    if ("1".equals(updateMode.getDatas().getForce()) && 1 == updateMode.getDatas().getClose()) {
                        AppManager.getInstance().exitApp();
                    }
                }
            });
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.showMessage(updateMode.getDatas().getTitle(), updateMode.getMsg(), updateMode.getDatas().getSite(),
                    updateMode.getDatas().getSign(), " 确定");

        } else if (AppUtils.getVersionCode(context) < updateMode.getDatas().getV_no()) {

            // Reached only when the server's v_no is above the installed version code. A force
            // value that is neither empty nor "2" asks first and downloads with a notification;
            // "1" makes the dialog impossible to dismiss.
            if (!TextUtils.isEmpty(updateMode.getDatas().getForce()) && !"2".equals(updateMode.getDatas().getForce())) {
                updateDialog = new ConfirmDialog(context, "title", null, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        updateDialog.hide();
                        startNotifiedDownload(updateMode.getDatas().getPath(), "" + updateMode.getDatas().getV_no());
                    }
                });
                if ("1".equals(updateMode.getDatas().getForce())) {

                    updateDialog.setCanceledOnTouchOutside(false);
                    updateDialog.setCancelable(false);
                    updateDialog.showForced(updateMode.getMsg());
                } else {

                    updateDialog.showWithButtons("发现最新版本", "稍后再说", "马上更新", updateMode.getMsg());
                }

            } else {
                // An empty or "2" force takes the background path: on network type 1 a ready file
                // is offered for install or a silent download starts, while any other type asks
                // the user before downloading.
                int net = AppUtils.getNetworkType(context);
                if (net == 1) {
                    File file = new File(apkPath);
                    // A file counts as ready only if it exists and updateVersionCode equals this
                    // v_no; for v_no 42, a stored "42" offers install, while "41" or none starts a
                    // fresh silent download.
                    if (file.exists() && (updateMode.getDatas().getV_no() + "").equals(PrefsUtils.get(context, "updateVersionCode", ""))) {
                        updateDialog = new ConfirmDialog(context, "title", null, new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                updateDialog.hide();
                                installApk(file);
                            }
                        });
                        if (!TextUtils.isEmpty(updateMode.getDatas().getForce()) && "1".equals(updateMode.getDatas().getForce())) {
                            updateDialog.setCanceledOnTouchOutside(false);
                            updateDialog.setCancelable(false);
                            updateDialog.showForced(updateMode.getMsg());
                        } else {
                            updateDialog.showWithButtons("发现最新版本", "稍后再说", "马上更新", updateMode.getMsg());
                        }

                    } else {
                        // The silent download sends no completion message, so the install dialog
                        // appears only on a later check that finds the finished file.
                        startSilentDownload(updateMode.getDatas().getPath(), "" + updateMode.getDatas().getV_no());
                    }
                } else {//数据网络下载apk文件
                    updateDialog = new ConfirmDialog(context, "title", null, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            updateDialog.hide();
                            File file = new File(apkPath);
                            // The check runs at tap time, so a file finished by an earlier silent
                            // download is installed instead of being fetched again.
                            if (file.exists() && (updateMode.getDatas().getV_no() + "").equals(PrefsUtils.get(context, "updateVersionCode", ""))) {
                                installApk(file);
                            } else {
                                startNotifiedDownload(updateMode.getDatas().getPath(), "" + updateMode.getDatas().getV_no());
                            }
                        }
                    });
                    if (!TextUtils.isEmpty(updateMode.getDatas().getForce()) && "1".equals(updateMode.getDatas().getForce())) {
                        updateDialog.setCanceledOnTouchOutside(false);
                        updateDialog.setCancelable(false);
                        updateDialog.showForced(updateMode.getMsg());
                    } else {
                        updateDialog.showWithButtons("发现最新版本", "稍后再说", "马上更新", updateMode.getMsg());
                    }
                }

            }
        } else {//当前版本不低于网络请求配置版本
            // When the installed build is at or above v_no, any leftover update.apk is deleted.
            File file = new File(apkPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
