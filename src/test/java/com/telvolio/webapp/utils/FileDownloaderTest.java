/*
 * Checks FileDownloader's download helpers against an UpdateServer that serves first.png and
 * second.png from a temporary folder. Each test starts the server, calls the helpers, and then
 * polls with StandIn.idleUntil until a stored preference or the callback's lists show that the
 * downloads are done, before comparing the saved bytes. The callback puts single paths in paths
 * and image lists in lists, and tests wait on the sizes of those lists.
 */
package com.telvolio.webapp.utils;

import android.app.Application;
import android.os.Environment;

import com.telvolio.webapp.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The download helpers, with files that the back-end stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final byte[] FIRST = "first file".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SECOND = "second file".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> paths = new ArrayList<>();
    private final List<List<String>> lists = new ArrayList<>();
    /**
     * Appends to the lists that the tests poll; JUnit makes a new test instance for each test, so
     * they start out empty every time.
     */
    private final FileDownloader.DownloadCallback callback = new FileDownloader.DownloadCallback() {
        @Override
        public void getDownPath(String path) {
            paths.add(path);
        }

        @Override
        public void onDownPath(List<String> list) {
            lists.add(list);
        }
    };
    private UpdateServer server;
    private String files;

    @Before
    public void startServer() throws Exception {
        // The data file stays empty because no status or update calls are made here; the two
        // images then go into the files folder next to it.
        StandIn.write(folder.newFolder("backend"), "{}", new byte[0]);
        Files.write(folder.getRoot().toPath().resolve("backend/files/first.png"), FIRST);
        Files.write(folder.getRoot().toPath().resolve("backend/files/second.png"), SECOND);
        // UpdateServer looks up the files folder beside this data file, which is backend/files.
        server = StandIn.start(new File(folder.getRoot(), "backend/backend.json"));
        files = StandIn.serverUrl() + "files/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadFromServerSavesTheBodyAndRecordsItsPath() throws Exception {
        String savePath = new File(folder.getRoot(), "adv").getPath();
        String first = new File(savePath, "a.png").getAbsolutePath();
        String second = new File(savePath, "b.png").getAbsolutePath();
        FileDownloader.downloadFromServer(app, files + "first.png", "a.png", savePath);
        // Both downloads write the same advName key, so the test waits for the first path before
        // starting the second to keep the two checks apart.
        StandIn.idleUntil(() -> first.equals(PrefsUtils.get(app, "advName", "")));
        FileDownloader.downloadFromServer(app, files + "second.png", "b.png", savePath);
        StandIn.idleUntil(() -> second.equals(PrefsUtils.get(app, "advName", "")));

        assertArrayEquals(FIRST, read(first));
        assertArrayEquals(SECOND, read(second));
    }

    @Test
    public void downloadsNameTheFileAfterTheUrlAndReportTheMissingOne() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // With null name and folder, the file takes its name from the last URL segment and goes to
        // the external storage root; the missing file is reported as a null path, and the
        // assertion expects the reports in call order.
        FileDownloader.download(files + "missing.png", null, null, callback);
        FileDownloader.download(files + "first.png", null, null, callback);
        // downloadToAppDir is expected to save to the same external storage root.
        FileDownloader.downloadToAppDir(app, files + "second.png", callback);
        StandIn.idleUntil(() -> paths.size() == 3);

        assertEquals(Arrays.asList(null, new File(root, "first.png").getPath(), new File(root, "second.png").getPath()), paths);
        assertArrayEquals(FIRST, read(paths.get(1)));
        assertArrayEquals(SECOND, read(paths.get(2)));
    }

    @Test
    public void downloadImagesListsOnlyTheImagesThatDownloaded() throws Exception {
        String savePath = new File(folder.getRoot(), "images").getPath();
        String first = files + "first.png";
        String second = files + "second.png";
        // The missing URL in the middle is left out of the single list reported, and getDownPath
        // is never called.
        FileDownloader.downloadImages(new String[]{first, files + "missing.png", second}, savePath, callback);
        StandIn.idleUntil(() -> lists.size() == 1);

        List<String> images = lists.get(0);
        // Each image is named after the MD5 hex of its full URL plus .png, in the order of the
        // URLs that downloaded.
        assertEquals(Arrays.asList(new File(savePath, md5(first) + ".png").getAbsolutePath(),
                new File(savePath, md5(second) + ".png").getAbsolutePath()), images);
        assertArrayEquals(FIRST, read(images.get(0)));
        assertArrayEquals(SECOND, read(images.get(1)));
        assertEquals(0, paths.size());
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, digest) reads the digest as positive and drops leading zeros, so %032x
        // pads it back to all 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
