// Stand-in for OpenVPN for Android's API (not served): the status callback, in AIDL's shape.
package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNStatusCallback extends IInterface {

    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    /**
     * Registers no descriptor and handles no transactions, unlike generated AIDL stubs.
     */
    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
        public IBinder asBinder() {
            return this;
        }
    }
}
