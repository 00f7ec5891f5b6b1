package de.blinkt.openvpn;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Plain stand-in for the OpenVPN engine's profile: the engine (a device-level VPN) can't run here.
 * It only holds what ConfigParser reads from a .ovpn file and what VpnManager sets on it.
 */
public class VpnProfile {
  public final Set<String> mAllowedAppsVpn = new HashSet<>();
  public String mUsername;
  public String mPassword;
  public String mServerName;
  public int mServerPort;
  public final UUID mUuid = UUID.randomUUID();
}
