package net.jalvovia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A POST to one host, as HttpExecutor.createRequest makes it. timeout is in milliseconds for the
 * whole request, maxResponseSize in bytes.
 */
public class HostRequest extends Request {
  public String host;
  public int[] ports;
  public boolean isHttps = false;
  public String path;
  public byte[] body;
  public long startTime;
  public int retryCount = 2;
  public int timeout = 30000;
  public boolean readResponse = true;
  public int maxResponseSize = 1024 * 1024;
  public boolean followRedirects = true;
  public String key = "";
  public String tag = "";
  public String extraInfo = "";
  public Map<String, String> headers = new HashMap<>();
  /** The stats of each finished attempt, in order. */
  public final List<RequestStats> finishedStats = new ArrayList<>();

  public HostRequest(String host, int[] ports) {
    this.host = host;
    this.ports = ports;
  }

  @Override
  public String getKey() {
    return key;
  }

  public void addHeader(String name, String value) {
    headers.put(name, value);
  }

  public void onRequestFinished(RequestStats stats) {
    finishedStats.add(stats);
  }
}
