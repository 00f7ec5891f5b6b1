package com.valtavo.vpnlib;

/**
 * What the caller hands to VpnManager.setConfig: the packages that the VPN is allowed for.
 */
public class VpnNotifyConfig {

  private final String[] disableAppList;

  public VpnNotifyConfig(String[] disableAppList) {
    this.disableAppList = disableAppList;
  }

  public String[] getDisableAppList() {
    return disableAppList;
  }
}
