/*
 * Keeps the running Application in a static field and builds, on the first call, one Retrofit
 * ServerAPI that every caller then shares. getServerAPI reads AppConfig through that stored
 * instance, so onCreate must have run first.
 */
package com.telvolio.webapp;

import android.app.Application;

import com.telvolio.webapp.config.AppConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainApplication extends Application {

    private static MainApplication instance;
    private static ServerAPI serverAPI;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The update server's API, built once from AppConfig's server URL.
     */
    public static synchronized ServerAPI getServerAPI() {
        // The base URL is read only here, so a later change to the settings does not reach the API
        // already built.
        if (serverAPI == null) {
            serverAPI = new Retrofit.Builder()
                    .baseUrl(AppConfig.getInstance(instance).serverUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ServerAPI.class);
        }
        return serverAPI;
    }
}
