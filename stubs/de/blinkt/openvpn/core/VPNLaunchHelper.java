package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

/**
 * Plain stand-in for the OpenVPN engine's launcher: the engine (a device-level VPN) can't run here.
 * It marks the profile as the connected one and starts OpenVPNService with the profile's UUID.
 */
public class VPNLaunchHelper {
  public static void startOpenVpn(VpnProfile profile, Context context) {
    synchronized (ProfileManager.class) {
      ProfileManager.connected = profile;
    }
    Intent intent = new Intent(context, OpenVPNService.class);
    intent.putExtra(OpenVPNService.EXTRA_UUID, profile.mUuid.toString());
    context.startService(intent);
  }
}
