/*
 * Wraps an OpenVPN engine behind one shared instance. startVpn decodes a Base64 config into a
 * profile, adds allowed apps and credentials, then either asks the user for VPN permission or
 * launches the service with a 30-second connect timeout. onResume binds to OpenVPNService and
 * registers a local broadcast receiver that turns status broadcasts into listener callbacks and
 * stores the state through Saver; onPause unbinds. stopVpn reaches the listener only through the
 * binder that mConnection captures, so it calls back only after a bind has completed. The
 * receiver, the timeout runnable and callers all share the isConnected flag.
 */
package com.valtavo.vpnlib;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class VpnManager {


  public interface OnTrafficUpdate {
    void onUpdate(String down, String up);
  }

  public interface OnVPNStateListener {
    void onConnected();

    void onConnectFailed();

    void onDisconnected();
  }

  /**
   * Set through setConfig; startVpn reads its app list each time a connection starts.
   */
  public static VpnNotifyConfig config;

  public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
  public static final int START_VPN_PROFILE = 70;

  /**
   * Created on the first getInstance call, without locking.
   */
  private static VpnManager ourInstance;
  private VpnProfile vpnProfile;
  /**
   * Static binder stored by mConnection; it is null before onServiceConnected and again after
   * onServiceDisconnected.
   */
  private static IOpenVPNServiceInternal.Stub mVPNService;
  private boolean isBindedService;
  private OnTrafficUpdate trafficListener;
  private OnVPNStateListener stateListener;
  private BroadcastReceiver br;
  /**
   * The no-argument Handler uses the looper of the thread that first calls getInstance, and the
   * connect timeout runs on that thread.
   */
  private Handler handler = new Handler();
  /**
   * Becomes true on the first connected or byte-count broadcast and false on a disconnect
   * broadcast; the timeout runnable checks it after 30 s.
   */
  private boolean isConnected = false;

  /**
   * Built once and reused, so removeCallbacks can cancel a timeout posted by an earlier call.
   */
  private Runnable runnableWaitingForConnect;

  public static VpnManager getInstance() {
    if (ourInstance == null) ourInstance = new VpnManager();
    return ourInstance;
  }

  private VpnManager() {
  }

  public static void setConfig(VpnNotifyConfig config) {
    // Only the first non-null config is kept; later calls are ignored.
    if (VpnManager.config == null) VpnManager.config = config;
  }

  /**
   * isCallBackTimeout decides the callback: true gives onConnectFailed, false gives
   * onDisconnected, and both write statusVPN false first.
   */
  public void stopVpn(Context context, boolean isCallBackTimeout) {
    ProfileManager.setConntectedVpnProfileDisconnected(context);
    context.stopService(new Intent(context, OpenVPNService.class));
    // If no bind has completed, the profile and service are still stopped, but nothing is stored
    // and no listener is told.
    if (mVPNService != null) {
      try {
        mVPNService.stopVPN(false);
        if (!isCallBackTimeout) {
          disConnected(context);
        } else {
          connectTimeOut(context);
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  public void startVpn(final AppCompatActivity activity, String ovpn, String user, String pass) {
    // A config that fails to decode or parse ends the call silently, without changing permission
    // state or the listener.
    if (!loadVpnProfile(activity, ovpn)) return;
    // prepare returns an Intent while user consent is still missing and null once it has been
    // granted.
    Intent intent = VpnService.prepare(activity);

    // A null config and a null or empty list both add no extra apps; each entry is trimmed before
    // it is added.
    String[] allowedApps = config != null ? config.getDisableAppList() : new String[]{};
    if (allowedApps != null && allowedApps.length > 0) {
      for (String allowApp : allowedApps) {
        vpnProfile.mAllowedAppsVpn.add(allowApp.trim());
      }
    }
    vpnProfile.mAllowedAppsVpn.add(activity.getPackageName());

    //allow Google
    vpnProfile.mAllowedAppsVpn.add("com.google.android.gms");
    vpnProfile.mAllowedAppsVpn.add("com.android.vending");
    vpnProfile.mAllowedAppsVpn.add("com.google.android.googlequicksearchbox");

    // Null credentials become empty strings, so the profile never holds null for them.
    vpnProfile.mUsername = user == null ? "" : user;
    vpnProfile.mPassword = pass == null ? "" : pass;

    // On this path the consent screen reports back with request code START_VPN_PROFILE, and no
    // connect timeout is scheduled.
    if (intent != null) {
      VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
          ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
      try {
        activity.startActivityForResult(intent, START_VPN_PROFILE);
      } catch (ActivityNotFoundException ane) {
        ane.printStackTrace();
        VpnStatus.logError(R.string.no_vpn_support_image);
      }
    } else {
      VPNLaunchHelper.startOpenVpn(vpnProfile, activity);
      if (runnableWaitingForConnect == null) {
        // If no connected state arrives within 30000 ms, the VPN is stopped with the timeout flag,
        // so the listener gets onConnectFailed instead of onDisconnected.
        runnableWaitingForConnect = () -> {
          if (!isConnected) {
            stopVpn(activity, true);
          }
        };
      }
      // Set timeout for connect, replacing the one of an earlier call
      handler.removeCallbacks(runnableWaitingForConnect);
      handler.postDelayed(runnableWaitingForConnect, 30000);
    }
  }

  /**
   * Returns true only when the Base64 text decodes and parses. The parsed profile replaces
   * vpnProfile and is registered with ProfileManager. Bad Base64 makes decode throw, which gives
   * false here.
   */
  private boolean loadVpnProfile(Context context, String ovpn) {
    byte[] data;
    try {
      data = Base64.decode(ovpn, Base64.DEFAULT);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    ConfigParser cp = new ConfigParser();
    InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
    try {
      cp.parseConfig(isr);
      vpnProfile = cp.convertProfile();
      ProfileManager.getInstance(context).addProfile(vpnProfile);

      return true;
    } catch (IOException | ConfigParser.ConfigParseError e) {
      e.printStackTrace();
    }
    return false;
  }

  public void onResume(AppCompatActivity activity) {
    Intent intent = new Intent(activity, OpenVPNService.class);
    intent.setAction(OpenVPNService.START_SERVICE);
    // Binding is asynchronous, so mVPNService is set only later, in mConnection.
    isBindedService = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    // The receiver of an earlier resume is replaced, so each broadcast is handled once.
    if (br != null) LocalBroadcastManager.getInstance(activity).unregisterReceiver(br);
    br = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The status extra must be a ConnectionStatus constant name; valueOf throws when it is
        // null or unknown.
        String status = intent.getStringExtra("status");
        ConnectionStatus stat = ConnectionStatus.valueOf(status);
        switch (stat) {
          case LEVEL_CONNECTED:
            // Cancels the pending timeout and stores the connect time. isConnected flips, and
            // onConnected fires, only on a false-to-true change with a listener set, so repeated
            // connected broadcasts call back once.
            handler.removeCallbacks(runnableWaitingForConnect);
            Saver.write(context, "statusVPN", true);
            Saver.write(context, "currentTime", System.currentTimeMillis());
            if (stateListener != null && !isConnected) {
              isConnected = true;
              stateListener.onConnected();
            }
            Log.d("ICT", "onReceive: connected");
            break;
          case LEVEL_DISCONNECT:
            isConnected = false;
            handler.removeCallbacks(runnableWaitingForConnect);
            context.stopService(new Intent(context, OpenVPNService.class));
            disConnected(context);
            break;
          case LEVEL_UPDATE_BYTE_COUNT:
            // Byte counts also mark the connection as up, but without onConnected; a later
            // connected broadcast then skips that callback.
            if (!isConnected) isConnected = true;
            String down = intent.getStringExtra("download_session");
            String up = intent.getStringExtra("upload_session");
            // Missing session values fall back to the stored traffic_in and traffic_out strings
            // and can still be null.
            if (down == null) down = Saver.readString(context, "traffic_in", null);
            if (up == null) up = Saver.readString(context, "traffic_out", null);
            if (trafficListener != null) {
              trafficListener.onUpdate(down, up);
            }
            break;
          default:
            break;
        }
      }
    };
    LocalBroadcastManager.getInstance(activity)
        .registerReceiver(br, new IntentFilter(BROADCAST_ACTION));
  }

  private void disConnected(Context context) {
    Saver.write(context, "statusVPN", false);
    if (stateListener != null) {
      stateListener.onDisconnected();
    }
  }

  private void connectTimeOut(Context context) {
    Saver.write(context, "statusVPN", false);
    if (stateListener != null) {
      stateListener.onConnectFailed();
    }
  }

  public void onPause(AppCompatActivity activity) {
    // Unbinds only when bindService returned true, so a second pause does nothing; the broadcast
    // receiver stays registered.
    if (isBindedService) {
      isBindedService = false;
      activity.unbindService(mConnection);
    }
  }

  public void setTrafficListener(
      OnTrafficUpdate trafficListener) {
    this.trafficListener = trafficListener;
  }

  public void setStateListener(
      OnVPNStateListener stateListener) {
    this.stateListener = stateListener;
  }

  /**
   * Returns false only when consent is still needed. An exception from prepare is swallowed and
   * counts as available.
   */
  public boolean checkVpnAvailable(Context context) {
    try {
      Intent intent = VpnService.prepare(context);
      if (intent != null) {
        VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
        return false;
      }
    } catch (Exception ignored) {
    }
    return true;
  }

  public void startRequestActivity(AppCompatActivity activity) {
    // Runs the same consent flow as startVpn without loading a profile or starting the service.
    Intent intent = VpnService.prepare(activity);
    if (intent != null) {
      VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
          ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
      try {
        activity.startActivityForResult(intent, START_VPN_PROFILE);
      } catch (ActivityNotFoundException ane) {
        VpnStatus.logError(R.string.no_vpn_support_image);
      }
    }
  }

  public boolean isConnected() {
    return isConnected;
  }

  /**
   * Its callbacks are the only code that sets or clears the static mVPNService used by stopVpn.
   */
  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder service) {
      mVPNService = (IOpenVPNServiceInternal.Stub) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      mVPNService = null;
    }
  };
}
