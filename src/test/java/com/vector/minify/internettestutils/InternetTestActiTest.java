/*
 * Runs the speed test screen end to end under Robolectric: the activity is built, Go is tapped,
 * and time passes while background threads ping, download and upload. One test serves port 80 with
 * SpeedTestServer and expects nonzero download and upload figures. Another has nothing on port 80
 * and expects zero figures and a screen that still returns to Go. A third leaves the screen during
 * the warm-up and expects no download to start. openAndTapGo waits for Go to become visible again,
 * which ends a run whether or not it measured anything.
 */
package com.vector.minify.internettestutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import dev.usavpn.bestvpn.unblockwebsite.R;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import speedtest.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class InternetTestActiTest {

    @Test
    public void goMeasuresDownloadAndUploadAgainstTheServer() throws Exception {
        // The hosts the screen uses are reached on port 80; stopping the server in finally frees
        // the port even when the run fails.
        HttpServer server = SpeedTestServer.start(80);
        InternetTestActi activity;
        try {
            activity = openAndTapGo();
        } finally {
            server.stop(0);
        }
        assertTrue(mbps(activity, R.id.main_tvDownload) > 0);
        assertTrue(mbps(activity, R.id.main_tvUpload) > 0);
        // Once the run ends, Go is back and the meter hidden again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_go).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_meter).getVisibility());
    }

    @Test
    public void goWithoutServerComesBackWithoutATest() throws Exception {
        InternetTestActi activity = openAndTapGo();
        // The number row holds 9 children once the screen is set up.
        assertEquals(9, ((ViewGroup) activity.findViewById(R.id.rl_number)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_go).getVisibility());
        assertEquals("0 Mbps", text(activity, R.id.main_tvDownload));
        assertEquals("0 Mbps", text(activity, R.id.main_tvUpload));
        // The home button finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingDuringTheWarmUpStartsNoTest() throws Exception {
        ActivityController<InternetTestActi> controller = Robolectric.buildActivity(InternetTestActi.class).setup();
        InternetTestActi activity = controller.get();
        // A bare socket on port 80 accepts connections, enough for the pings, but never answers a
        // request.
        try (ServerSocket port80 = new ServerSocket(80)) {
            activity.findViewById(R.id.iv_go).performClick();
            // Runs what is due one task at a time, up to the pings' answer: the warm-up starts and
            // the user leaves.
            View meter = activity.findViewById(R.id.rl_meter);
            // At most 600 passes; while the looper is idle the test sleeps 50 ms so the ping
            // threads can post their result.
            for (int i = 0; i < 600 && meter.getVisibility() != View.VISIBLE; i++) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(50);
                else shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertEquals(View.VISIBLE, meter.getVisibility());
            // Pause, stop and destroy, as when the user leaves; 3 s of looper time then lets any
            // delayed start run.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // No download thread means the warm-up did not go on to start the test.
        assertNull(activity.mPresenter.downloadThread);
    }

    /** Opens the screen as the app does, taps Go and lets time pass until Go is back (at most 60 s). */
    private InternetTestActi openAndTapGo() throws InterruptedException {
        InternetTestActi activity = Robolectric.buildActivity(InternetTestActi.class).setup().get();
        // Marks the window visible, as when the screen is on show.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        View go = activity.findViewById(R.id.iv_go);
        go.performClick();
        // 1200 × 50 ms gives the 60 s limit; each pass sleeps for the background threads and
        // advances the main looper clock by the same 50 ms.
        for (int i = 0; i < 1200 && go.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return activity;
    }

    private static String text(InternetTestActi activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The number of an "x.xx Mbps" text. */
    private static double mbps(InternetTestActi activity, int id) {
        String text = text(activity, id);
        assertTrue(text, text.matches("\\d+[.,]\\d\\d Mbps"));
        // Drops the 5 characters of " Mbps" and reads a comma as the decimal point, as the locale
        // may print one: "12,34 Mbps" gives 12.34.
        return Double.parseDouble(text.substring(0, text.length() - 5).replace(',', '.'));
    }
}
