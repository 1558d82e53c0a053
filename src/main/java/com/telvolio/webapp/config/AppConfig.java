/*
 * Loads four string resources into public fields on the first getInstance call and returns that
 * same object on every later call.
 */
package com.telvolio.webapp.config;

import android.content.Context;

import com.ktbtxs.kenzvhq.R;

/**
 * The app's settings, read once from res/values/config.xml.
 */
public class AppConfig {

    private static AppConfig instance;

    public String serverUrl;
    public String appKey;
    public String mchId;
    public String appToken;

    private AppConfig(Context context) {
        serverUrl = context.getString(R.string.server_url);
        appKey = context.getString(R.string.app_key);
        mchId = context.getString(R.string.mch_id);
        appToken = context.getString(R.string.app_token);
    }

    /**
     * Synchronized, so concurrent first calls build only one instance; the context passed on any
     * later call is ignored.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }
}
