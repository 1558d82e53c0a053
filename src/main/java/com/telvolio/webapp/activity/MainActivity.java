package com.telvolio.webapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.manager.AppManager;
import com.telvolio.webapp.utils.AppUpdater;

/**
 * The launcher screen: checks for an update as it starts.
 */
public class MainActivity extends Activity {

    private AppUpdater appUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        appUpdater = new AppUpdater(this);
        appUpdater.checkUpdate(AppConfig.getInstance(this).mchId);
    }

    /**
     * AppUpdater asks for the storage permission with request code 120 and does not download
     * until it is granted, so the download starts again here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 120 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            appUpdater.downloadApk();
        }
    }

    /**
     * Back from the settings screen (request code 1200) that AppUpdater opens after a refusal.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1200 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            appUpdater.downloadApk();
        }
    }

    @Override
    protected void onDestroy() {
        appUpdater.dismissDialogs();
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
