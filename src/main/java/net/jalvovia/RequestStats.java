/*
 * Has no behaviour beyond toString, which prints every field as name=value in declaration order,
 * the form that ReportTask writes to the log; an object field that is null prints as null.
 */
package net.jalvovia;

/**
 * What one attempt of a request did, as HttpExecutor fills it in. Times are in milliseconds.
 */
public class RequestStats {
  public String label;
  public int setupTime;
  public String strategy;
  public boolean directIp;
  /**
   * Printed through IpAddress.toString as host:port, so an address with no port given appears as
   * host:-1.
   */
  public IpAddress ipAddress;
  public String tag;
  public boolean isHttps;
  public int maxRetries;
  public boolean timeoutExceeded;
  public String redirectUrl;
  public String url;
  public int prepareTime;
  public int connectTime;
  public int readTime;
  public int responseSize;
  public String errorMessage;
  public int failFlag;
  public boolean redirected;
  public String exceptionName;
  public String attemptKey;
  public int retryIndex;
  public int resultCode;
  public String contentType;
  public int totalTime;
  public int attemptTime;
  public long requestSize;
  public boolean isFinal;
  public String extraInfo;

  @Override
  public String toString() {
    // Concatenation calls each object's toString; a field added to the class appears in the log
    // only if it is also added here.
    return "RequestStats{label=" + label + ", setupTime=" + setupTime + ", strategy=" + strategy
        + ", directIp=" + directIp + ", ipAddress=" + ipAddress + ", tag=" + tag + ", isHttps=" + isHttps
        + ", maxRetries=" + maxRetries + ", timeoutExceeded=" + timeoutExceeded + ", redirectUrl=" + redirectUrl
        + ", url=" + url + ", prepareTime=" + prepareTime + ", connectTime=" + connectTime
        + ", readTime=" + readTime + ", responseSize=" + responseSize + ", errorMessage=" + errorMessage
        + ", failFlag=" + failFlag + ", redirected=" + redirected + ", exceptionName=" + exceptionName
        + ", attemptKey=" + attemptKey + ", retryIndex=" + retryIndex + ", resultCode=" + resultCode
        + ", contentType=" + contentType + ", totalTime=" + totalTime + ", attemptTime=" + attemptTime
        + ", requestSize=" + requestSize + ", isFinal=" + isFinal + ", extraInfo=" + extraInfo + "}";
  }
}
