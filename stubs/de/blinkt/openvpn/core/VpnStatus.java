package de.blinkt.openvpn.core;

import android.util.Log;

/**
 * Plain stand-in for the OpenVPN engine's status log: the engine (a device-level VPN) can't run
 * here. It writes the states and errors to Log.d.
 */
public class VpnStatus {
  private static final String TAG = "VpnStatus";

  public static void updateStateString(String state, String msg, int resId,
      ConnectionStatus level) {
    Log.d(TAG, state + " " + msg + " " + level);
  }

  public static void logError(int resId) {
    Log.d(TAG, "error 0x" + Integer.toHexString(resId));
  }
}
