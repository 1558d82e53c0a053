package net.jalvovia;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps a connection for the timeout of the response's Keep-Alive header, else for 30 seconds.
 */
public class KeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {

  @Override
  public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
    long duration = super.getKeepAliveDuration(response, context);
    return duration > 0 ? duration : 30000;
  }
}
