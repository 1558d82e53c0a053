/*
 * Runs ApkDownloader against an OkHttp MockWebServer and records each message code it sends
 * through a main-looper Handler, keeping arg1 of code 2 as a percentage. The tests expect 1 first,
 * 2 for progress, 3 on failure and 4 on success, and they check the written file and the
 * updateVersionCode preference.
 */
package com.telvolio.webapp.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvolio.webapp.StandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final List<Integer> codes = new ArrayList<>();
    private final List<Integer> percents = new ArrayList<>();
    /**
     * Bound to the main looper, so messages arrive only while StandIn.idleUntil idles it, and the
     * two lists are touched on the test's own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            codes.add(msg.what);
            if (msg.what == 2) {
                percents.add(msg.arg1);
            }
        }
    };

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Queues one response, starts its download with version "7", and returns once code 3 or 4 has
     * arrived; if neither arrives, the test fails after ten seconds.
     */
    private void download(MockResponse response, File file) throws InterruptedException {
        server.enqueue(response);
        new ApkDownloader().startDownloadWithHandler(app, server.url("/update.apk").toString(), file.getPath(), "7", handler);
        StandIn.idleUntil(() -> codes.contains(3) || codes.contains(4));
    }

    @Test
    public void completeDownloadReportsProgressAndRecordsTheVersion() throws Exception {
        // A known non-zero byte pattern, so the file comparison shows the bytes were copied and
        // not just the length.
        byte[] apk = new byte[10000];
        Arrays.fill(apk, (byte) 7);
        File file = folder.newFile("update.apk");
        download(new MockResponse().setBody(new Buffer().write(apk)), file);

        assertEquals(1, (int) codes.get(0));
        assertEquals(4, (int) codes.get(codes.size() - 1));
        // The last progress message must reach 100, that is all 10000 of the 10000 bytes.
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("7", PrefsUtils.get(app, "updateVersionCode", ""));
    }

    @Test
    public void failedDownloadsLeaveNoFileAndNoRecord() throws Exception {
        File file = new File(folder.getRoot(), "update.apk");
        // A stale record of 6 is stored first, so the empty value below shows that the failure
        // removes it rather than merely not writing 7.
        PrefsUtils.put(app, "updateVersionCode", "6");

        // the connection ends before the length that the server announced
        download(new MockResponse().setBody(new Buffer().write(new byte[10000]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY), file);
        assertEquals(3, (int) codes.get(codes.size() - 1));
        assertFalse(file.exists());
        assertEquals("", PrefsUtils.get(app, "updateVersionCode", ""));

        // no length: no percentage can be told, so nothing is written
        codes.clear();
        // setChunkedBody sends the text in chunks of at most 3 bytes with no Content-Length, and
        // the only code expected is 3, with not even the start code 1 before it.
        download(new MockResponse().setChunkedBody("partial", 3), file);
        assertEquals(Arrays.asList(3), codes);
        assertFalse(file.exists());
    }
}
