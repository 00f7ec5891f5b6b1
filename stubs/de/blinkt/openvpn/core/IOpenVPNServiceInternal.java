package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Plain stand-in for the OpenVPN engine's service interface: the engine (a device-level VPN) can't
 * run here. The Stub is an in-process Binder, which VpnManager casts the bound IBinder to.
 */
public interface IOpenVPNServiceInternal extends IInterface {
  boolean stopVPN(boolean replaceConnection) throws RemoteException;

  abstract class Stub extends Binder implements IOpenVPNServiceInternal {
    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
