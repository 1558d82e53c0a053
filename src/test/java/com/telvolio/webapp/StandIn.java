package com.telvolio.webapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.telvolio.webapp.config.AppConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.UpdateServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' host: the back-end stand-in on the port of the app's settings, the active network,
 * and the main looper run until the background work has reached it.
 */
public final class StandIn {

    public static String serverUrl() {
        return AppConfig.getInstance(RuntimeEnvironment.getApplication()).serverUrl;
    }

    public static UpdateServer start(File dataFile) throws IOException {
        return new UpdateServer(dataFile, Uri.parse(serverUrl()).getPort());
    }

    /**
     * Writes the data file and, beside it, files/update-2.apk with the given bytes.
     */
    public static File write(File dir, String json, byte[] apk) throws IOException {
        File files = new File(dir, "files");
        files.mkdirs();
        Files.write(new File(files, "update-2.apk").toPath(), apk);
        File dataFile = new File(dir, "backend.json");
        Files.write(dataFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return dataFile;
    }

    /**
     * A connected network of the type given, or none for -1.
     */
    public static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
