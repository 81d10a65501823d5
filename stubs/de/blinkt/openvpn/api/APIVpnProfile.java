// Stand-in for OpenVPN for Android's API (not served): a profile that the app's API service keeps.
package de.blinkt.openvpn.api;

/**
 * Not Parcelable, and lacks the real class's mUserEditable field.
 */
public class APIVpnProfile {

    public final String mUUID;
    public final String mName;

    public APIVpnProfile(String uuid, String name) {
        mUUID = uuid;
        mName = name;
    }
}
