package net.jalvovia;

import org.apache.http.HttpResponse;

/**
 * One attempt's result, with its times in milliseconds.
 */
public class Response extends BaseResult {
  public HttpResponse httpResponse;
  public int connectTime;
  public int readTime;
  public int totalTime;
}
