/*
 * Exercises HttpExecutor against an okhttp MockWebServer on localhost: URL parsing in
 * createRequest, POST bodies and size limits, redirects, retries, the error codes that failures
 * map to, per-attempt statistics and HTTPS. Requests come from createRequest, are adjusted through
 * HostRequest fields such as retryCount, maxResponseSize and followRedirects, and are run by
 * execute, whose BaseResult has errorCode 0 on success. setUp initialises DeviceInfo with no app
 * id and reports Wi-Fi; the tests that pass an app id read the per-attempt records in
 * finishedStats.
 */
package net.jalvovia;

import android.app.Application;
import android.net.ConnectivityManager;

import com.telvolio.webapp.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpExecutorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Serves queued responses in the order they were enqueued; a test has to queue one for each
     * attempt it expects, and shutdown follows each test.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        DeviceInfo.init(app, null);
        StandIn.setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * The URL has no scheme, so createRequest treats it as plain http to the mock server's port.
     */
    private HostRequest request(String path, String body) throws RequestException {
        return (HostRequest) HttpExecutor.createRequest("localhost:" + server.getPort() + path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Binds a free port and closes it again, so connecting to the returned port is expected to be
     * refused.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void createRequestParsesTheUrl() throws Exception {
        // Surrounding spaces are trimmed, the explicit port goes to ports[0], and the path keeps
        // its query string.
        HostRequest plain = (HostRequest) HttpExecutor.createRequest(" example.com:8080/api/v1?id=3 ", new byte[]{1});
        assertEquals("example.com", plain.host);
        assertEquals(8080, plain.ports[0]);
        assertEquals("/api/v1?id=3", plain.path);
        assertFalse(plain.isHttps);
        assertArrayEquals(new byte[]{1}, plain.body);

        HostRequest secure = (HostRequest) HttpExecutor.createRequest("HTTPS://example.com/pay", null);
        assertTrue(secure.isHttps);
        // Without an explicit port, ports[0] is -1.
        assertEquals(-1, secure.ports[0]);

        try {
            // The scheme check ignores case, as HTTPS above shows; any other scheme throws with
            // the full URL in the message.
            HttpExecutor.createRequest("foo://example.com", null);
            fail();
        } catch (RequestException e) {
            assertEquals("url format error:foo://example.com", e.getMessage());
        }
    }

    @Test
    public void executePostsTheBodyAndReadsTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("pong"));
        BaseResult result = new HttpExecutor().execute(request("/ping?x=1", "ping"));
        assertEquals(0, result.errorCode);
        assertEquals("pong", new String(result.data, StandardCharsets.UTF_8));
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST /ping?x=1 HTTP/1.1", sent.getRequestLine());
        assertEquals("ping", sent.getBody().readUtf8());
        // the first attempt goes to the resolved IP and names the host
        assertEquals("localhost", sent.getHeader("x-tx-host"));

        // a body that fills maxResponseSize is taken as too long
        server.enqueue(new MockResponse().setBody("12345678"));
        // retryCount 0 limits this to a single attempt, matching the one response queued, so the
        // result is -1 with no retry.
        HostRequest limited = request("/ping", "ping");
        limited.maxResponseSize = 8;
        limited.retryCount = 0;
        assertEquals(-1, new HttpExecutor().execute(limited).errorCode);
    }

    @Test
    public void redirectsAreFollowedUpToSixInARow() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", server.url("/moved").toString()));
        server.enqueue(new MockResponse().setBody("moved"));
        BaseResult followed = new HttpExecutor().execute(request("/old", "x"));
        assertEquals(0, followed.errorCode);
        assertEquals("moved", new String(followed.data, StandardCharsets.UTF_8));
        // Discards the first recorded request so the next one taken is the followed redirect.
        server.takeRequest();
        assertEquals("/moved", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", server.url("/moved").toString()));
        HostRequest notFollowing = request("/old", "x");
        // With following turned off, a 301 yields -7.
        notFollowing.followRedirects = false;
        assertEquals(-7, new HttpExecutor().execute(notFollowing).errorCode);

        // The first request and six followed redirects use up all seven 302s, and the seventh
        // Location passes the limit, giving -5; retryCount 0 keeps a retry from waiting on an
        // empty queue.
        for (int i = 0; i < 7; i++) {
            server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", server.url("/loop").toString()));
        }
        HostRequest looping = request("/loop", "x");
        looping.retryCount = 0;
        assertEquals(-5, new HttpExecutor().execute(looping).errorCode);
    }

    @Test
    public void failuresAreRetriedAndMapped() throws Exception {
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        HostRequest failing = request("/fail", "x");
        // retryCount 2 makes three attempts, each of which gets a 500, and the last status is
        // returned as errorCode.
        failing.retryCount = 2;
        assertEquals(500, new HttpExecutor().execute(failing).errorCode);
        assertEquals(3, server.getRequestCount());

        // A refused connection maps to -15.
        HostRequest refused = (HostRequest) HttpExecutor.createRequest("localhost:" + closedPort() + "/", null);
        assertEquals(-15, new HttpExecutor().execute(refused).errorCode);
    }

    @Test
    public void withoutNetworkTheFirstFailureEndsTheRetries() throws Exception {
        // An app id turns on per-attempt statistics; setNetwork(-1) reports no network, so the
        // first failure ends the call with -4 despite retryCount 3, leaving a single record.
        DeviceInfo.init(app, "app-1");
        StandIn.setNetwork(-1);
        HostRequest request = (HostRequest) HttpExecutor.createRequest("localhost:" + closedPort() + "/", null);
        request.retryCount = 3;
        assertEquals(-4, new HttpExecutor().execute(request).errorCode);
        assertEquals(1, request.finishedStats.size());
    }

    @Test
    public void withAnAppIdEachAttemptIsReported() throws Exception {
        DeviceInfo.init(app, "app-1");
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("ok"));
        HostRequest request = request("/report", "x");
        // attemptKey is the key plus the attempt index: k1-0 for the 503 and k1-1 for the retry
        // that succeeds.
        request.key = "k1";
        assertEquals(0, new HttpExecutor().execute(request).errorCode);

        assertEquals(2, request.finishedStats.size());
        RequestStats first = request.finishedStats.get(0);
        assertEquals(503, first.resultCode);
        assertEquals("k1-0", first.attemptKey);
        // The first attempt went straight to an IP address and is marked as such, matching the
        // x-tx-host header seen in the earlier test.
        assertTrue(first.directIp);
        RequestStats last = request.finishedStats.get(1);
        assertEquals(0, last.resultCode);
        assertTrue(last.isFinal);
        // The final record has the full URL, with the http scheme and port.
        assertEquals("http://localhost:" + server.getPort() + "/report", last.url);
        // Each attempt is also reported in the background and logged under ReportTask; the second
        // log belongs to attempt k1-1.
        StandIn.idleUntil(() -> ShadowLog.getLogsForTag("ReportTask").size() == 2);
        assertTrue(ShadowLog.getLogsForTag("ReportTask").get(1).msg.contains("attemptKey=k1-1"));
    }

    @Test
    public void httpsGoesToTheGivenPort() throws Exception {
        // the system trust store holds the server's certificate for localhost
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // The store is written to a file because the javax.net.ssl.trustStore property takes a
        // path, together with the store's password and type.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", certificate.certificate());
        File trustStore = folder.newFile("trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            // The second argument false means no tunnel proxy; the server presents the certificate
            // issued for localhost.
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            server.enqueue(new MockResponse().setBody("secure"));
            // An explicit port on an https URL has to be used as given, not replaced by a default.
            HostRequest request = (HostRequest) HttpExecutor.createRequest("https://localhost:" + server.getPort() + "/pay", new byte[]{1});
            BaseResult result = new HttpExecutor().execute(request);
            assertEquals(0, result.errorCode);
            assertEquals("secure", new String(result.data, StandardCharsets.UTF_8));
        } finally {
            // Cleared in finally so that later tests never pick up this test's trust settings,
            // even when an assertion fails.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }
}
