/*
 * Drives VpnManager under Robolectric against the OpenVPNService of this build, with a local
 * ServerSocket as the remote a profile points at. setUp resets VpnManager's singletons, binds the
 * service to the activity through onResume and records every listener call in calls as a string.
 * Each test starts a base64 .ovpn profile through startVpn, passes the recorded start intent to
 * the service by hand, then lets background threads and the main looper run until broadcasts
 * become listener calls. The service opens a plain TCP connection to the remote and broadcasts
 * connected, byte-count and disconnect levels, which VpnManager turns into callbacks and the
 * statusVPN preference.
 */
package com.valtavo.vpnlib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {

  /**
   * Listener calls in arrival order: "connected", "failed", "disconnected" or "update <down>
   * <up>"; tests compare the whole list, so an extra or repeated call fails them.
   */
  private final List<String> calls = new ArrayList<>();
  private AppCompatActivity activity;
  private ShadowApplication app;
  private ServiceController<OpenVPNService> service;
  private SharedPreferences prefs;
  private VpnManager vpn;
  /**
   * The remote end, fresh for each test and closed in tearDown.
   */
  private ServerSocket server;

  @Before
  public void setUp() throws IOException {
    // Robolectric keeps one class loader for all these tests, so the singletons start over here.
    VpnManager.config = null;
    ReflectionHelpers.setStaticField(VpnManager.class, "ourInstance", null);
    ReflectionHelpers.setStaticField(VpnManager.class, "mVPNService", null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // A null prepare result means the VPN permission counts as granted.
    ShadowVpnService.setPrepareResult(null);
    // Port 0 picks a free port on loopback, with a backlog of one.
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    app = shadowOf(activity.getApplication());
    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    vpn = VpnManager.getInstance();
    vpn.setStateListener(new VpnManager.OnVPNStateListener() {
      @Override
      public void onConnected() {
        calls.add("connected");
      }

      @Override
      public void onConnectFailed() {
        calls.add("failed");
      }

      @Override
      public void onDisconnected() {
        calls.add("disconnected");
      }
    });
    vpn.setTrafficListener((down, up) -> calls.add("update " + down + " " + up));
    // The phone's part: the service that onResume binds to and startVpn starts.
    service = Robolectric.buildService(OpenVPNService.class).create();
    // Binding from onResume then gets this service's own binder, through which a stop reaches the
    // service.
    app.setComponentNameAndServiceForBindService(
        new ComponentName(activity, OpenVPNService.class), service.get().onBind(null));
    vpn.onResume(activity);
    // Bind results arrive on the main looper, so it is run before any test begins.
    shadowOf(Looper.getMainLooper()).idle();
    // Drops starts made during setup so getNextStartedService returns only what the test triggers.
    app.clearStartedServices();
  }

  @After
  public void tearDown() throws IOException {
    // Closing the socket ends a serve thread still blocked in accept; destroying the service
    // closes its connection.
    server.close();
    service.destroy();
  }

  private static String profile(String text) {
    // startVpn takes the profile base64-encoded, so tests write plain text and encode it here.
    return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
  }

  private void startAt(int port) {
    // One remote on the given port, plus a comment line and an inline block that the parser skips.
    String ovpn = profile("client\n# test\nremote localhost " + port + " tcp\n<ca>\nx\n</ca>\n");
    vpn.startVpn(activity, ovpn, "user", "pass");
    // Robolectric only records the start, so the intent is passed to onStartCommand by hand; the
    // service then connects on its own thread.
    Intent started = app.getNextStartedService();
    service.withIntent(started).startCommand(0, 1);
  }

  // The server side: accepts one connection, writes the bytes, then closes (or waits for the
  // client to close when keepOpen).
  private void serve(byte[] bytes, boolean keepOpen) {
    // Runs off the test thread because accept blocks until the service connects.
    new Thread(() -> {
      try (Socket s = server.accept()) {
        s.getOutputStream().write(bytes);
        if (keepOpen) s.getInputStream().read();
      } catch (IOException ignored) {
      }
    }).start();
  }

  /**
   * Polls at most 250 × 20 ms = 5 s, running the main looper each pass so broadcasts from the
   * service thread reach the listener; it never fails itself, the assertion after it does.
   */
  private void waitFor(String call) throws InterruptedException {
    for (int i = 0; i < 250 && !calls.contains(call); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void connectsCountsTrafficAndStops() throws Exception {
    // "hello\n" is 6 bytes, reported as down 6; the service always reports up as 0.
    serve("hello\n".getBytes(), true);
    vpn.onPause(activity);
    vpn.onResume(activity); // the activity comes back: still one listener call per broadcast
    // The repeated onResume may record another start, dropped here.
    app.clearStartedServices();
    startAt(server.getLocalPort());
    waitFor("update 6 0");
    assertEquals(asList("connected", "update 6 0"), calls);
    // A connection sets statusVPN to true, and stopVpn sets it back to false.
    assertTrue(prefs.getBoolean("statusVPN", false));

    // stopVpn reports the disconnect at once, with no looper run; the service's own
    // LEVEL_DISCONNECT is dropped because closeConnection already cleared its socket, so
    // "disconnected" appears once.
    vpn.stopVpn(activity, false);
    assertEquals(asList("connected", "update 6 0", "disconnected"), calls);
    assertFalse(prefs.getBoolean("statusVPN", true));
    vpn.onPause(activity);
  }

  @Test
  public void nothingConnectsUntilTimeout() throws Exception {
    int port = server.getLocalPort();
    // With the server closed the connect fails, the service broadcasts nothing and only
    // VpnManager's timer can report.
    server.close();
    startAt(port);
    // Lets the background connect fail before the clock moves.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    startAt(port); // tried again: the 30 s start over
    Thread.sleep(200);
    // The first start was 20 s ago, so its timer would have fired 10 s into this wait; the
    // restarted timer is due 30 s after the second start, so 29.999 s leaves the list empty.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29999));
    assertEquals(asList(), calls);
    // Passing that point yields exactly one "failed", and statusVPN stays false.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(asList("failed"), calls);
    assertFalse(prefs.getBoolean("statusVPN", true));
  }

  @Test
  public void badProfileStartsNothing() {
    // Neither input gives a profile: the first is not base64, the second has no remote line.
    vpn.startVpn(activity, "not base64!", "user", "pass");
    vpn.startVpn(activity, profile("client\ndev tun\nproto tcp\n"), "user", "pass");
    // 31 s is past the 30 s connect timeout, so an armed timer would have reported by now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertNull(app.getNextStartedService());
    assertEquals(asList(), calls);
  }

  @Test
  public void remoteClosingDisconnects() throws Exception {
    // An empty payload and an immediate close: the service reads end of stream right after
    // connecting and sends LEVEL_DISCONNECT.
    serve(new byte[0], false);
    startAt(server.getLocalPort());
    waitFor("disconnected");
    assertEquals(asList("connected", "disconnected"), calls);
    assertFalse(prefs.getBoolean("statusVPN", true));
    // After the remote closes, VpnManager also stops the service.
    assertEquals(new ComponentName(activity, OpenVPNService.class),
        app.getNextStoppedService().getComponent());
  }

  @Test
  public void allowedAppsAndCredentialsReachTheProfile() {
    // The test expects only the first config to count, with its names trimmed; the second call
    // changes nothing.
    VpnManager.setConfig(new VpnNotifyConfig(new String[]{" com.example.mail ", "org.chat"}));
    VpnManager.setConfig(new VpnNotifyConfig(new String[]{"ignored.app"}));
    // Port 1 is never connected to: the profile is only looked up in ProfileManager by the UUID in
    // the start intent.
    vpn.startVpn(activity, profile("remote localhost 1\n"), null, null);
    VpnProfile profile = ProfileManager.get(
        app.getNextStartedService().getStringExtra(OpenVPNService.EXTRA_UUID));
    // The allowed set is the configured names plus the app's own package and three Google
    // packages.
    assertEquals(new HashSet<>(asList("com.example.mail", "org.chat",
        activity.getPackageName(), "com.google.android.gms", "com.android.vending",
        "com.google.android.googlequicksearchbox")), profile.mAllowedAppsVpn);
    // Null credentials are stored as empty strings.
    assertEquals("", profile.mUsername);
    assertEquals("", profile.mPassword);
  }

  @Test
  public void permissionIsAskedUntilGranted() {
    // A non-null prepare intent means the permission is not yet granted.
    ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
    assertFalse(vpn.checkVpnAvailable(activity));
    vpn.startRequestActivity(activity);
    // 70 is the request code VpnManager uses for the permission screen.
    assertEquals(70, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    vpn.startVpn(activity, profile("remote localhost 1\n"), "user", "pass");
    // Without permission startVpn asks again instead of starting the service.
    assertEquals(70, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    assertNull(app.getNextStartedService());

    ShadowVpnService.setPrepareResult(null);
    assertTrue(vpn.checkVpnAvailable(activity));
    vpn.startRequestActivity(activity);
    // Once granted, no permission screen opens.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }
}
