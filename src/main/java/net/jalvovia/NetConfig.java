/*
 * Reads the active NetworkInfo again on each query, so the answers follow network changes without
 * any cached state. Only configure writes shared state: the useProxyHost flag, whose value is
 * decided by the last client configured.
 */
package net.jalvovia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The active network, read through DeviceInfo's Context. Before DeviceInfo.init the network
 * counts as available and of no known type.
 */
public final class NetConfig {
  /** Whether the last configured client goes through the system's HTTP proxy. */
  public static boolean useProxyHost = false;

  private static NetworkInfo activeNetwork() {
    Context context = DeviceInfo.getContext();
    if (context == null) {
      return null;
    }
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager.getActiveNetworkInfo();
  }

  public static boolean isNetworkAvailable() {
    NetworkInfo network = activeNetwork();
    // && binds tighter than ||, so this means no context, or an active network that is connected;
    // a network that is present but disconnected gives false.
    return DeviceInfo.getContext() == null || network != null && network.isConnected();
  }

  public static boolean isWifi() {
    NetworkInfo network = activeNetwork();
    return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
  }

  public static boolean is4G() {
    NetworkInfo network = activeNetwork();
    return network != null && network.getType() == ConnectivityManager.TYPE_MOBILE
        && network.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE;
  }

  public static boolean is3G() {
    NetworkInfo network = activeNetwork();
    if (network == null || network.getType() != ConnectivityManager.TYPE_MOBILE) {
      return false;
    }
    // Only the UMTS, EVDO, HSPA and eHRPD subtypes listed count; GPRS, EDGE, LTE and the rest fall
    // to default and give false.
    switch (network.getSubtype()) {
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        return true;
      default:
        return false;
    }
  }

  /**
   * Sends the client's requests through the system's HTTP proxy, when one is set.
   */
  public static void configure(DefaultHttpClient client) {
    String proxyHost = System.getProperty("http.proxyHost");
    useProxyHost = !TextUtils.isEmpty(proxyHost);
    if (useProxyHost) {
      // Without http.proxyPort the port is 80; a value that is not a number makes configure throw
      // NumberFormatException.
      int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
      client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
    } else {
      // Removing the parameter undoes a proxy set earlier on a reused client once the property is
      // gone.
      client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
    }
  }
}
