package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the OpenVPN engine's status log: the engine (a device-level VPN) can't run
 * here. It keeps the last state and the logged errors and writes them to Log.d.
 */
public class VpnStatus {
  private static final String TAG = "VpnStatus";
  static String lastState;
  static ConnectionStatus lastLevel;
  static final List<String> log = new ArrayList<>();

  public static synchronized void updateStateString(String state, String msg, int resId,
      ConnectionStatus level) {
    lastState = state;
    lastLevel = level;
    Log.d(TAG, state + " " + msg + " " + level);
  }

  public static synchronized void logError(int resId) {
    String entry = "error 0x" + Integer.toHexString(resId);
    log.add(entry);
    Log.d(TAG, entry);
  }
}
