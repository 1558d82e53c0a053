package com.telvolio.webapp.activity;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.ktbtxs.kenzvhq.R;
import com.telvolio.webapp.StandIn;
import com.telvolio.webapp.dialog.ConfirmDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import backend.UpdateServer;

import static org.junit.Assert.assertTrue;

/**
 * The app's start: MainActivity against the stand-in with the data shipped in stubs/backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private UpdateServer server;

    @After
    public void stopServer() {
        // Stopped after each test so the port taken from the app's settings is free for the next
        // one.
        server.stop();
    }

    @Test
    public void startShowsTheUpdateOfTheStandIn() throws Exception {
        server = StandIn.start(new File("stubs/backend/backend.json"));
        StandIn.setNetwork(ConnectivityManager.TYPE_MOBILE);

        Robolectric.buildActivity(MainActivity.class).setup();

        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.confirm_title)).getText().toString();
        String message = ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString();
        System.out.println("MainActivity shows: " + title + " / " + message);
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
    }
}
