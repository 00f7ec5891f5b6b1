package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtavo.vpnlib.VpnManager;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Plain stand-in for the OpenVPN engine's service: the engine (a device-level VPN) can't run here.
 * Instead of a tunnel it opens a plain TCP connection to the profile's remote host and port
 * (whatever its protocol) and reports it as VpnManager expects: LEVEL_CONNECTED, then byte counts
 * as data arrives, then LEVEL_DISCONNECT when the remote closes. It moves no other app's traffic.
 */
public class OpenVPNService extends Service {
  public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
  public static final String EXTRA_UUID = "de.blinkt.openvpn.profileUUID";
  private static final String TAG = "OpenVPNService";

  // The connection being run; null once stopped.
  private Socket socket;

  private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
    @Override
    public boolean stopVPN(boolean replaceConnection) {
      closeConnection();
      stopSelf();
      return true;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    VpnProfile profile =
        intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
    if (profile == null) return START_NOT_STICKY;
    closeConnection();
    Socket s = new Socket();
    synchronized (this) {
      socket = s;
    }
    new Thread(() -> run(s, profile.mServerName, profile.mServerPort), TAG).start();
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    closeConnection();
  }

  private synchronized void closeConnection() {
    if (socket == null) return;
    try {
      socket.close();
    } catch (IOException ignored) {
    }
    socket = null;
  }

  private void run(Socket s, String host, int port) {
    // Can't connect: nothing is sent, and VpnManager's timeout reports the failure.
    try {
      s.connect(new InetSocketAddress(host, port));
    } catch (IOException e) {
      Log.d(TAG, "connect " + host + ":" + port + ": " + e);
      return;
    }
    send(s, ConnectionStatus.LEVEL_CONNECTED, 0);
    long down = 0;
    byte[] buf = new byte[8192];
    try (InputStream in = s.getInputStream()) {
      int n;
      while ((n = in.read(buf)) > 0) {
        down += n;
        send(s, ConnectionStatus.LEVEL_UPDATE_BYTE_COUNT, down);
      }
    } catch (IOException e) {
      Log.d(TAG, "read: " + e);
    }
    // After stopVPN (or a new start), VpnManager reports the disconnect itself.
    send(s, ConnectionStatus.LEVEL_DISCONNECT, down);
  }

  private void send(Socket s, ConnectionStatus level, long down) {
    synchronized (this) {
      if (socket != s) return;
    }
    Intent intent = new Intent(VpnManager.BROADCAST_ACTION);
    intent.putExtra("status", level.name());
    if (level == ConnectionStatus.LEVEL_UPDATE_BYTE_COUNT) {
      // The stand-in sends nothing up.
      intent.putExtra("download_session", String.valueOf(down));
      intent.putExtra("upload_session", "0");
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
