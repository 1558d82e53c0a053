/*
 * Sends a request body by HTTP POST to one host, trying a list of candidate addresses in turn,
 * following redirects, and reporting statistics for each attempt. execute is the entry point: it
 * stamps the start time, hands off to sendWithRetry, and turns any throwable into error code -19.
 * createRequest builds the HostRequest that execute expects from a URL string and a body.
 * sendWithRetry gets a RequestPlan's address list and label, builds a URL for each attempt, and
 * runs it on the client from createClient. It maps HTTP statuses and exception types to negative
 * error codes and submits a ReportTask per reported attempt. The one httpClient field is shared by
 * every call on an instance; it is built lazily and its timeouts are reset on each attempt.
 */
package net.jalvovia;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;

public final class HttpExecutor {
  /**
   * Built on the first createClient call and reused afterwards, so whether it has the HTTPS scheme
   * registry depends on the request that first built it.
   */
  private DefaultHttpClient httpClient = null;

  /**
   * The cast fails for anything other than a HostRequest, and the catch then answers -19. The
   * start time stamped here is what sendWithRetry measures setup time, total time and
   * request.timeout against.
   */
  public final BaseResult execute(Request request) {
    Response response;
    try {
      HostRequest hostRequest = (HostRequest) request;
      hostRequest.startTime = System.currentTimeMillis();
      Logger.debug();
      response = sendWithRetry(hostRequest);
      Logger.debug();
    } catch (Throwable throwable) {
      response = new Response();
      response.errorCode = -19;
    }
    return response;
  }

  /**
   * A URL without an explicit port gives getPort() -1, which later selects a URL with no port
   * part. A malformed URL becomes a RequestException carrying the URL text.
   */
  public static Request createRequest(String url, byte[] body) throws RequestException {
    try {
      URL parsedUrl = new URL(UrlUtils.normalize(url));
      int[] ports = { parsedUrl.getPort() };
      HostRequest hostRequest = new HostRequest(parsedUrl.getHost(), ports);
      // HTTPS is decided from the raw string, ignoring case, not from the normalized URL.
      if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("https://"))
        hostRequest.isHttps = true;
      // getFile keeps the query string, so it is sent along with the path.
      hostRequest.path = parsedUrl.getFile();
      hostRequest.body = body;
      return hostRequest;
    } catch (MalformedURLException malformedURLException) {
      malformedURLException.printStackTrace();
      throw new RequestException("url format error:" + url);
    }
  }

  private DefaultHttpClient createClient(HostRequest request) {
    if (this.httpClient == null) {
      BasicHttpParams basicHttpParams = new BasicHttpParams();
      HttpClientParams.setRedirecting(basicHttpParams, false);
      if (request.isHttps) {
        try {
          KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
          // Loading with a null stream makes an empty keystore rather than reading one.
          keyStore.load(null, null);
          SSLSocketFactory socketFactory = new KeyStoreSocketFactory(keyStore, request.host);
          socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
          SchemeRegistry schemeRegistry = new SchemeRegistry();
          schemeRegistry.register(new Scheme("https", socketFactory, 443));
          schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
          ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
          this.httpClient = new DefaultHttpClient(threadSafeClientConnManager, basicHttpParams);
        } catch (Exception exception) {
          exception.printStackTrace();
          this.httpClient = null;
        }
      } else {
        this.httpClient = new DefaultHttpClient(basicHttpParams);
      }
    }
    // Everything from here runs on every call, so network-dependent settings follow the current
    // connection type, not the one when the client was built.
    NetConfig.configure(this.httpClient);
    // timeouts in seconds, chosen by network type
    int socketTimeout = 20;
    int connectionTimeout = 15;
    if (NetConfig.isWifi()) {
      socketTimeout = 5;
      connectionTimeout = 5;
    } else if (NetConfig.is4G()) {
      socketTimeout = 15;
    } else if (NetConfig.is3G()) {
      socketTimeout = 10;
    } else {
      connectionTimeout = 10;
    }
    this.httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout * 1000);
    this.httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout * 1000);
    // Zero retries keeps the client from repeating a request itself, so the loop in sendWithRetry
    // decides every retry.
    this.httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
    try {
      // A failure to set the keep-alive strategy is ignored, and the client is still returned.
      this.httpClient.setKeepAliveStrategy(new KeepAliveStrategy());
    } catch (Throwable throwable) {}
    return this.httpClient;
  }

  private Response sendWithRetry(HostRequest request) {
    Response response = new Response();
    RequestPlan requestPlan = new RequestPlan(request);
    List<IpAddress> addresses = requestPlan.addresses;
    String label = requestPlan.label;
    // The last address is the fallback: attempts on any earlier address are marked direct-IP and
    // get host headers, and an exceeded overall timeout jumps to it.
    int lastIndex = addresses.size() - 1;
    int addressCount = addresses.size();
    int setupTime = (int) (System.currentTimeMillis() - request.startTime);
    String redirectUrl = "";
    String contentType = "";
    int stop = 0;
    boolean jumped = false;
    int redirectCount = 0;
    int retry = 0;
    // Without redirects there are at most retryCount + 1 attempts; stop ends the loop after an
    // attempt that ran past request.timeout.
    while (retry <= request.retryCount && stop == 0) {
      long attemptStart = System.currentTimeMillis();
      response = new Response();
      RequestStats stats = new RequestStats();
      stats.label = label;
      stats.setupTime = setupTime;
      stats.strategy = requestPlan.strategy;
      boolean isLast = retry == request.retryCount;
      DefaultHttpClient client = null;
      // stage of the attempt, reported together with an exception
      int stage = 2;
      try {
        // With 3 addresses and retryCount 4, retries 0 to 4 use indices 0, 1, 2, 0, 1. The headers
        // are added to the request itself, so later attempts still carry them.
        int index = retry % addressCount;
        if (index < lastIndex) {
          stats.directIp = true;
          request.addHeader("Host", request.host);
          request.addHeader("x-tx-host", request.host);
        }
        IpAddress address = addresses.get(index);
        stats.ipAddress = address;
        stats.tag = request.tag;
        stats.isHttps = request.isHttps;
        stats.maxRetries = request.retryCount;
        long elapsed = System.currentTimeMillis() - request.startTime;
        if (elapsed > request.timeout) {
          address = addresses.get(lastIndex);
          stop = 1;
          stats.timeoutExceeded = true;
        }
        String url;
        // A pending redirect target is used once and cleared, so the next attempt goes back to the
        // address list unless a new redirect arrives.
        if (!TextUtils.isEmpty(redirectUrl)) {
          stats.redirectUrl = redirectUrl;
          url = redirectUrl;
          redirectUrl = null;
        } else {
          if (request.isHttps) {
            if (address.port == -1) {
              url = "https://" + address.host;
            } else {
              url = "https://" + address.host + ":" + address.port;
            }
          } else if (address.port != -1) {
            url = "http://" + address.host + ":" + address.port;
          } else {
            url = "http://" + address.host;
          }
          String path = request.path;
          if (!TextUtils.isEmpty(path)) {
            if (path.startsWith("/")) {
              url = url + path;
            } else {
              url = url + "/" + path;
            }
          }
          stats.url = url;
        }
        stage = 3;
        Logger.verbose();
        HttpPost httpRequest = new HttpPost(url);
        Map<String, String> headers = new HashMap<>();
        headers.putAll(request.headers);
        // On normal attempts the request headers go in before the SDK header, so that header wins
        // on a name clash; after a redirect they go in after it, and X-Online-Host names the
        // redirect URL's host.
        if (headers.size() > 0 && !jumped) {
          for (String name : headers.keySet())
            httpRequest.setHeader(name, headers.get(name));
          if (NetConfig.useProxyHost)
            httpRequest.setHeader("X-Online-Host", request.host);
        }
        httpRequest.setHeader("Halley-sdk", "sdk:" + DeviceInfo.getSdkVersion() + " key:" + request.key + "-" + retry);
        if (jumped) {
          for (String name : headers.keySet())
            httpRequest.setHeader(name, headers.get(name));
          if (NetConfig.useProxyHost)
            httpRequest.setHeader("X-Online-Host", UrlUtils.getHost(url));
        }
        byte[] body = request.body;
        if (body != null && body.length > 0)
          httpRequest.setEntity(new ByteArrayEntity(body));
        // stage records how far the attempt got; the catch prefixes it to the error message, so a
        // failure inside client.execute is reported as 5.
        stage = 4;
        client = createClient(request);
        stage = 5;
        stats.prepareTime = (int) (System.currentTimeMillis() - attemptStart);
        long executeStart = System.currentTimeMillis();
        HttpResponse httpResponse = client.execute(httpRequest);
        response.connectTime = (int) (System.currentTimeMillis() - executeStart);
        stage = 6;
        Logger.verbose();
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        response.httpResponse = httpResponse;
        if (httpResponse != null && httpResponse.getFirstHeader("Content-Type") != null)
          contentType = httpResponse.getFirstHeader("Content-Type").getValue();
        stats.connectTime = response.connectTime;
        stage = 7;
        // Only a 200 body is read; any other answer's connection is released here, or the client
        // has none for the next attempt.
        if (statusCode != HttpStatus.SC_OK && httpResponse.getEntity() != null)
          httpResponse.getEntity().consumeContent();
        if (statusCode == HttpStatus.SC_OK) {
          InputStream content = httpResponse.getEntity().getContent();
          stage = 8;
          // A 200 marks this attempt as final for reporting, even if the body is rejected later.
          isLast = true;
          if (request.readResponse) {
            // The body is accepted only if it is strictly shorter than maxResponseSize. With a
            // size of 1024, a 1024-byte body fills the buffer, total equals bufferSize, and the
            // result is -1.
            int bufferSize = request.maxResponseSize;
            byte[] buffer;
            try {
              buffer = new byte[bufferSize];
            } catch (OutOfMemoryError outOfMemoryError) {
              outOfMemoryError.printStackTrace();
              try {
                content.close();
              } catch (Exception exception) {
                exception.printStackTrace();
              }
              response.errorCode = -8;
              stats.errorMessage = "OutOfMemory buffSize:" + bufferSize;
              stats.responseSize = bufferSize;
              // Returning here, inside try, still runs the finally block, so the attempt is
              // reported.
              return response;
            }
            long readStart = System.currentTimeMillis();
            int total = 0;
            // Reads in chunks until end of stream or until the buffer is full, whichever comes
            // first.
            while (total < bufferSize) {
              int read = content.read(buffer, total, bufferSize - total);
              if (read == -1)
                break;
              total += read;
            }
            stage = 9;
            response.readTime = (int) (System.currentTimeMillis() - readStart);
            stats.readTime = response.readTime;
            stats.responseSize = total;
            if (total < bufferSize) {
              try {
                response.data = new byte[total];
              } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
                try {
                  content.close();
                } catch (Exception exception) {
                  exception.printStackTrace();
                }
                response.errorCode = -8;
                stats.errorMessage = "OutOfMemory buffSize:" + bufferSize;
                return response;
              }
              System.arraycopy(buffer, 0, response.data, 0, total);
              response.errorCode = 0;
            } else {
              stats.errorMessage = "Response data too long,size:" + total;
              response.errorCode = -1;
            }
            try {
              content.close();
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          } else {
            Logger.debug();
            response.errorCode = 0;
          }
          // A rejected body (-1) falls through to the finally block, and the loop tries the next
          // address.
          if (response.errorCode == 0) {
            stats.failFlag = 0;
            return response;
          }
        } else if (statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_MOVED_PERMANENTLY
            || statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_SEE_OTHER
            || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
          // redirect: the next attempt goes to the location header
          response.errorCode = -21;
          // -21 is an interim code: the finally block skips reporting for it, and it is
          // overwritten if the loop runs again.
          stage = 10;
          Header location = httpResponse.getFirstHeader("location");
          if (location != null) {
            redirectUrl = location.getValue();
            Logger.debug();
          }
          // Once set, jumped stays true for all later attempts of this call.
          jumped = true;
          stats.redirected = true;
          if (!TextUtils.isEmpty(redirectUrl)) {
            if (!request.followRedirects) {
              Logger.debug();
              // The finally block still runs, so this -7 is reported before returning.
              response.errorCode = -7;
              return response;
            }
          } else {
            redirectUrl = null;
            // With no location header, redirectUrl is null, so the finally block counts this as a
            // normal retry.
            response.errorCode = -6;
          }
        } else {
          // Any other status is passed through as is, for example 404 becomes error code 404.
          response.errorCode = statusCode;
        }
      } catch (Exception exception) {
        Logger.warn();
        stats.exceptionName = exception.getClass().getSimpleName();
        stats.errorMessage = stage + " " + UrlUtils.getErrorMessage(exception);
        // When no network is available the result is -4, whatever the exception. Otherwise the
        // first matching test wins, so HttpHostConnectException, a SocketException subclass, gets
        // -15 rather than -12, and unmatched types get -3.
        response.errorCode = NetConfig.isNetworkAvailable()
            ? exception instanceof ConnectTimeoutException ? -10
            : exception instanceof SocketTimeoutException ? -11
            : exception instanceof NoHttpResponseException ? -13
            : exception instanceof UnknownHostException ? -14
            : exception instanceof HttpHostConnectException ? -15
            : exception instanceof IllegalArgumentException ? -16
            : exception instanceof IllegalStateException ? -22
            : exception instanceof SocketException ? -12
            : exception instanceof SSLHandshakeException ? -24 : -3
            : -4;
        // This check is applied last, so a message containing "Permission" turns any earlier code
        // into -18.
        if (stats.errorMessage.contains("Permission"))
          response.errorCode = -18;
      } catch (Throwable throwable) {
        // other errors only end this attempt
      } finally {
        stats.attemptKey = request.key + "-" + retry;
        stats.retryIndex = retry;
        // While a redirect target is pending the retry counter stays put; on the seventh
        // consecutive redirect, retry still advances, the code becomes -5 and the count restarts.
        if (TextUtils.isEmpty(redirectUrl)) {
          retry++;
          redirectCount = 0;
        } else if (++redirectCount > 6) {
          retry++;
          response.errorCode = -5;
          redirectCount = 0;
        }
        // Attempts are reported only when an app id is set, and never for an interim -21.
        if (!TextUtils.isEmpty(DeviceInfo.getAppId()) && response.errorCode != -21) {
          response.totalTime = (int) (System.currentTimeMillis() - request.startTime);
          stats.resultCode = response.errorCode;
          stats.contentType = contentType;
          stats.totalTime = response.totalTime;
          stats.attemptTime = (int) (System.currentTimeMillis() - attemptStart);
          stats.redirectUrl = redirectUrl;
          stats.requestSize = request.body != null ? request.body.length : 0L;
          stats.isFinal = isLast;
          // failFlag marks the final attempt of a request that ended without success.
          if (isLast && stats.resultCode != 0)
            stats.failFlag = 1;
          stats.extraInfo = request.extraInfo;
          try {
            ReportManager.getInstance().submit(new ReportTask(stats));
            request.onRequestFinished(stats);
            Logger.debug();
          } catch (Throwable throwable) {
            throwable.printStackTrace();
          }
        }
        boolean timedOut = isTimedOut(attemptStart);
        // Returning from finally ends the whole call at once on -4, -17, or when this single
        // attempt ran past the network-type limit in isTimedOut.
        if (response.errorCode == -4 || response.errorCode == -17 || timedOut) {
          return response;
        }
      }
    }
    return response;
  }

  /**
   * The limit per attempt is 6 seconds on WiFi and 10 seconds on any other network, 4G included.
   */
  private static boolean isTimedOut(long startTime) {
    if (NetConfig.isWifi())
      return (System.currentTimeMillis() - startTime > 6000L);
    if (NetConfig.is4G())
      return (System.currentTimeMillis() - startTime > 10000L);
    return (System.currentTimeMillis() - startTime > 10000L);
  }
}
