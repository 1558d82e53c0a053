package net.jalvovia;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtils {

  /**
   * Trims the url and gives one without a scheme http://.
   */
  public static String normalize(String url) {
    if (TextUtils.isEmpty(url)) {
      return url;
    }
    url = url.trim();
    return url.contains("://") ? url : "http://" + url;
  }

  /**
   * The url's host, or "" when it can't be parsed.
   */
  public static String getHost(String url) {
    try {
      return new URL(url).getHost();
    } catch (MalformedURLException e) {
      return "";
    }
  }

  /**
   * The exception's class and message, and those of its cause.
   */
  public static String getErrorMessage(Exception exception) {
    Throwable cause = exception.getCause();
    return cause == null ? exception.toString() : exception + " caused by " + cause;
  }
}
