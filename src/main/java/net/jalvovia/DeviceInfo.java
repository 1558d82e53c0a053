package net.jalvovia;

import android.content.Context;
import android.os.Build;

/**
 * The device and the caller's app. Attempts are reported only once init has given an app id.
 */
public final class DeviceInfo {
  private static Context context;
  private static String appId = "";

  public static void init(Context context, String appId) {
    DeviceInfo.context = context.getApplicationContext();
    DeviceInfo.appId = appId == null ? "" : appId;
  }

  static Context getContext() {
    return context;
  }

  public static int getSdkVersion() {
    return Build.VERSION.SDK_INT;
  }

  public static String getAppId() {
    return appId;
  }
}
