/*
 * Checks the speed test's parts without the screen: Ping's ranking of hosts, AssertManager's
 * reading of a host list from an asset, and InternetTestPresenter's download and upload flow. A
 * plain ServerSocket answers on localhost port 80, while a .invalid name is a host that cannot
 * resolve. The presenter tests run its threads for real and wait on latches, and one adds its own
 * listener to the presenter's speedTestSocket to count each attempt.
 */
package com.vector.minify.internettestutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRulesTest {
    /** A name that does not resolve, so nothing answers for it. */
    private static final String NO_HOST = "nohost.invalid";

    @Test
    public void pingListsTheHostsThatAnsweredFastestFirst() throws Exception {
        List<URL> urls = new ArrayList<>(Arrays.asList(new URL("http://localhost:80/"),
                new URL("http://" + NO_HOST + ":80/"), new URL("http://localhost:80/")));
        List<PingingModel> result = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Listening is enough: connections complete in the backlog without accept.
        try (ServerSocket port80 = new ServerSocket(80)) {
            new Ping(urls, new Ping.PingManagerCallBack() {
                @Override
                public void onCompleted(List<PingingModel> fastestHost) {
                    result.addAll(fastestHost);
                    done.countDown();
                }

                @Override
                public void onStart() {
                }
            });
            // Ping reports once through onCompleted from its own thread; the latch waits up to 30
            // s.
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
        // The unresolvable host is dropped and the duplicate kept, so two entries remain, lower
        // ping time first.
        assertEquals(2, result.size());
        assertEquals("localhost", result.get(0).host);
        assertEquals("localhost", result.get(1).host);
        assertTrue(result.get(0).pingTime <= result.get(1).pingTime);
    }

    @Test
    public void assertManagerGivesNoHostsForAMissingOrBadAsset() {
        Context context = RuntimeEnvironment.getApplication();
        // A missing asset gives an empty list rather than an exception.
        assertTrue(AssertManager.getURLList(context, "missing.json").isEmpty());
        // Any asset that is not a JSON array will do.
        assertTrue(AssertManager.getURLList(context, "fonts/DejaVuSans-Bold.ttf").isEmpty());
    }

    @Test
    public void presenterLeavesADetachedViewAlone() throws Exception {
        // Crashes in the presenter's threads reach the default handler, so it is swapped for one
        // that collects them and restored in finally, since the whole JVM shares it.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            InternetTestPresenter presenter = new InternetTestPresenter(RuntimeEnvironment.getApplication());
            presenter.detachView();
            // With no view attached and no hosts, the download thread must end without touching a
            // view.
            presenter.onGoClick(new ArrayList<>());
            // join waits for that thread, so any crash is recorded before the check.
            presenter.downloadThread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void presenterTriesEachHostOnceThenReportsTheError() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch finished = new CountDownLatch(1);
        InternetTestPresenter presenter = new InternetTestPresenter(RuntimeEnvironment.getApplication());
        // Records which view callbacks fire; uploadFinished also releases the test.
        presenter.attachView(new InternetTestConnectActiWPresenter.View() {
            @Override
            public void showDownload(Double mbps) {
                calls.add("showDownload");
            }

            @Override
            public void showUpload(Double mbps) {
                calls.add("showUpload");
            }

            @Override
            public void uploadFinished() {
                calls.add("uploadFinished");
                finished.countDown();
            }

            @Override
            public void updateMeter() {
                calls.add("updateMeter");
            }

            @Override
            public void showLoading() {
            }

            @Override
            public void hideLoading() {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onError(String error) {
                calls.add("onError");
            }
        });
        AtomicInteger attempts = new AtomicInteger();
        // Counts down once per failed attempt, expecting one per host.
        CountDownLatch tried = new CountDownLatch(3);
        presenter.speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onCompletion(SpeedTestReport report) {
            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                attempts.incrementAndGet();
                tried.countDown();
            }
        });
        // Three hosts that cannot resolve, so every download attempt fails.
        List<PingingModel> hosts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            PingingModel host = new PingingModel();
            host.setHost(NO_HOST);
            hosts.add(host);
        }
        // onGoClick works through this list, removing each host it tries.
        presenter.onGoClick(hosts);
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        // This listener hears each attempt's error after the presenter's, which may have finished.
        assertTrue(tried.await(5, TimeUnit.SECONDS));
        // Each host was tried exactly once: three attempts, and the list empty afterwards.
        assertEquals(3, attempts.get());
        assertTrue(hosts.isEmpty());
        // The failed download was retried as a download: the upload never started.
        assertNull(presenter.uploadThread);
        // The view gets one error and then uploadFinished, with no figures shown and no meter
        // update.
        assertEquals(Arrays.asList("onError", "uploadFinished"), calls);
    }
}
