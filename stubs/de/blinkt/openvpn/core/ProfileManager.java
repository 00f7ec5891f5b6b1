package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the OpenVPN engine's profile store: the engine (a device-level VPN) can't run
 * here. It keeps the profiles in memory by UUID (no disk) and which one was last started.
 */
public class ProfileManager {
  private static ProfileManager instance;
  private static final Map<String, VpnProfile> profiles = new HashMap<>();
  static VpnProfile connected;

  public static synchronized ProfileManager getInstance(Context context) {
    if (instance == null) instance = new ProfileManager();
    return instance;
  }

  public synchronized void addProfile(VpnProfile profile) {
    profiles.put(profile.mUuid.toString(), profile);
  }

  public static synchronized VpnProfile get(String uuid) {
    return profiles.get(uuid);
  }

  public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
    connected = null;
  }
}
