// Stand-in for the OpenVPN for Android app's API service (that app is not here): it allows every
// caller, keeps the profiles added to it, and reports its state to the registered callbacks.
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class APIServiceStandIn extends IOpenVPNAPIService.Stub {

    private final List<APIVpnProfile> mProfiles = new ArrayList<>();
    private final List<IOpenVPNStatusCallback> mCallbacks = new ArrayList<>();
    private String mUUID;
    private String mState = "NOPROCESS";

    public List<APIVpnProfile> getProfiles() {
        return new ArrayList<>(mProfiles);
    }

    public void startProfile(String profileUUID) throws RemoteException {
        for (APIVpnProfile profile : mProfiles) {
            if (profile.mUUID.equals(profileUUID)) {
                report(profileUUID, "CONNECTED");
                return;
            }
        }
        throw new RemoteException("No profile " + profileUUID);
    }

    public void startVPN(String inlineConfig) throws RemoteException {
        // Reports CONNECTED at once and ignores the config, whereas OpenVPN for Android parses it
        // and passes through connecting states.
        report(null, "CONNECTED");
    }

    public Intent prepare(String packageName) {
        return null;
    }

    public Intent prepareVPNService() {
        return null;
    }

    public void disconnect() throws RemoteException {
        report(mUUID, "NOPROCESS");
    }

    public void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException {
        mCallbacks.add(callback);
        callback.newStatus(mUUID, mState, "", "");
    }

    public void unregisterStatusCallback(IOpenVPNStatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public void removeProfile(String profileUUID) {
        mProfiles.removeIf(profile -> profile.mUUID.equals(profileUUID));
    }

    /**
     * userEditable and config are ignored here, whereas the real service imports the config.
     */
    public APIVpnProfile addNewVPNProfile(String name, boolean userEditable, String config) {
        APIVpnProfile profile = new APIVpnProfile(UUID.randomUUID().toString(), name);
        mProfiles.add(profile);
        return profile;
    }

    private void report(String uuid, String state) throws RemoteException {
        mUUID = uuid;
        mState = state;
        for (IOpenVPNStatusCallback callback : mCallbacks) {
            callback.newStatus(uuid, state, "", "");
        }
    }
}
