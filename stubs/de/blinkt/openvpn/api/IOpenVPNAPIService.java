// Stand-in for OpenVPN for Android's API (not served): the API service's interface, in AIDL's shape.
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IOpenVPNAPIService extends IInterface {

    List<APIVpnProfile> getProfiles() throws RemoteException;

    void startProfile(String profileUUID) throws RemoteException;

    void startVPN(String inlineConfig) throws RemoteException;

    Intent prepare(String packageName) throws RemoteException;

    Intent prepareVPNService() throws RemoteException;

    void disconnect() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    void unregisterStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    void removeProfile(String profileUUID) throws RemoteException;

    APIVpnProfile addNewVPNProfile(String name, boolean userEditable, String config) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {

        public Stub() {
            attachInterface(this, IOpenVPNAPIService.class.getName());
        }

        /**
         * Resolves only a binder in this process and gives null for any other, whereas generated
         * AIDL code wraps a remote binder in a proxy.
         */
        public static IOpenVPNAPIService asInterface(IBinder binder) {
            return binder == null ? null
                    : (IOpenVPNAPIService) binder.queryLocalInterface(IOpenVPNAPIService.class.getName());
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
