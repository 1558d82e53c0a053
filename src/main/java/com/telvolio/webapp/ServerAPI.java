/*
 * Declares the update server's Retrofit calls: two status queries whose JSON Gson maps onto
 * UpdateMode, and two raw body downloads.
 */
package com.telvolio.webapp;

import com.telvolio.webapp.modes.UpdateMode;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The update server's calls. The downloads take a full URL.
 */
public interface ServerAPI {

    @GET("app/status")
    Call<UpdateMode> checkAppStatus(@Query("appKey") String appKey);

    @GET("app/update")
    Call<UpdateMode> checkUpdate(@Query("mchId") String mchId, @Query("appToken") String appToken,
                                 @Query("versionCode") String versionCode, @Query("merchantId") String merchantId);

    @Streaming
    @GET
    Call<ResponseBody> downloadApk(@Url String url);

    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
