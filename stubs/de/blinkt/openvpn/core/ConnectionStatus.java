package de.blinkt.openvpn.core;

/**
 * Plain stand-in for the OpenVPN engine's connection levels: the engine (a device-level VPN) can't
 * run here. Only the levels VpnManager names; OpenVPNService sends them by name.
 */
public enum ConnectionStatus {
  LEVEL_CONNECTED,
  LEVEL_DISCONNECT,
  LEVEL_UPDATE_BYTE_COUNT,
  LEVEL_WAITING_FOR_USER_INPUT
}
