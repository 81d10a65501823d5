package com.valtavo.canadav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valtavo.canadav.Start.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.api.APIServiceStandIn;
import de.blinkt.openvpn.api.APIVpnProfile;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Serves the stubs/profiles folder, a path relative to the working directory, on the port
        // of the app's query URL.
        server = Start.serve("stubs/profiles");
    }

    @After
    public void stopServer() {
        // Stops with no grace period, and stops whichever server the test left in the field.
        server.stop(0);
    }

    /**
     * Data URI of the intent Robolectric recorded as started, read without consuming it.
     */
    private static String lastStarted(MainActivity activity) {
        return shadowOf(activity).peekNextStartedActivity().getDataString();
    }

    @Test
    public void startShowsInstallPanelUntilOpenVPNIsInstalled() throws Exception {
        Start.leaveOutOpenVPN();
        // setup() runs create, start and resume, and the controller is kept so that the same
        // activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.goto_install_openvpn).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.listContainer).getVisibility());

        Start.installOpenVPN();
        // Expects resume to check for OpenVPN again, so installing it while the activity is paused
        // swaps the install panel for the list.
        controller.pause().resume();
        assertEquals(View.GONE, controller.get().findViewById(R.id.goto_install_openvpn).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.listContainer).getVisibility());
    }

    @Test
    public void installOpensMarketOrElseThePlayAddress() throws Exception {
        Start.leaveOutOpenVPN();
        MainActivity activity = Start.launch();
        Start.tap(activity, R.id.install_openvpn_text);
        // With activity checks off, Robolectric records any started intent, so the market URI is
        // taken as it is.
        assertEquals("market://details?id=de.blinkt.openvpn", lastStarted(activity));

        ComponentName browser = new ComponentName("browser", "browser.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, https);
        // From here startActivity throws ActivityNotFoundException for an intent that no activity
        // resolves; only https has a handler, so the Play web address is expected as the fallback.
        shadowOf(app).checkActivities(true);
        Start.tap(activity, R.id.install_openvpn_icon);
        assertEquals("https://play.google.com/store/apps/details?id=de.blinkt.openvpn", lastStarted(activity));
    }

    @Test
    public void fetchShowsServedServerAndReloadMovesToAnother() throws Exception {
        Start.installOpenVPN();
        MainActivity activity = Start.launch();
        // a.ovpn is the first .ovpn by name in the canadav folder, so the first fetch is expected
        // to show its remote host and to write its bytes unchanged to the cache file.
        assertEquals("192.0.2.10", text(activity, R.id.lbl_vpn_server));
        File ovpn = new File(app.getExternalCacheDir(), app.getString(R.string.app_default_ovpn_filename));
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/profiles/canadav/a.ovpn"))),
                new String(Files.readAllBytes(ovpn.toPath())));

        Start.tap(activity, R.id.btn_reload);
        // Reload is expected to bring a different server, which ProfileServer gives by skipping
        // the file whose remote host equals the request's X-IP.
        assertEquals("198.51.100.20", text(activity, R.id.lbl_vpn_server));
    }

    @Test
    public void fetchFailuresShowTheirToasts() throws Exception {
        Start.installOpenVPN();
        MainActivity activity = Start.launch();
        // With nothing listening, the download fails and the generic failure toast is expected.
        server.stop(0);
        Start.tap(activity, R.id.btn_reload);
        assertEquals(app.getString(R.string.app_download_vpn_profile_fail), ShadowToast.getTextOfLatestToast());

        // Assigned to the field so that the @After method stops this server.
        server = Start.serve("stubs/profiles");
        File ovpn = new File(app.getExternalCacheDir(), app.getString(R.string.app_default_ovpn_filename));
        ovpn.delete();
        // A directory at the profile's path makes writing the file fail, and the toast is expected
        // to begin with that path.
        ovpn.mkdir();
        Start.tap(activity, R.id.btn_reload);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ovpn.getPath()));

        InetSocketAddress address = server.getAddress();
        server.stop(0);
        // Rebinding the same address keeps the app's URL valid, while the reply is a 200 with an
        // empty JSON object; this is expected to count as a failed download.
        server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        Start.tap(activity, R.id.btn_reload);
        assertEquals(app.getString(R.string.app_download_vpn_profile_fail), ShadowToast.getTextOfLatestToast());

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With neither Wi-Fi nor mobile network info, the app is expected to report the network as
        // down.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Start.tap(activity, R.id.btn_reload);
        assertEquals(app.getString(R.string.network_down), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void convertBase64KeepsTextThatIsNotBase64() {
        // A plain config line containing spaces is expected back verbatim rather than decoded.
        assertEquals("remote vpn 1194", new DownloadTask(app, "").convert_base64("remote vpn 1194"));
    }

    @Test
    public void connectStartsOneProfileUnderAppName() throws Exception {
        APIServiceStandIn openvpn = Start.installOpenVPN();
        MainActivity activity = Start.launch();
        Start.tap(activity, R.id.btn_connect);
        Start.tap(activity, R.id.btn_connect);
        List<APIVpnProfile> profiles = openvpn.getProfiles();
        assertEquals(1, profiles.size());
        assertEquals(app.getString(R.string.app_name), profiles.get(0).mName);
        assertEquals("CONNECTED", text(activity, R.id.status));
    }

    @Test
    public void disconnectStopsTheVPN() throws Exception {
        Start.installOpenVPN();
        MainActivity activity = Start.launch();
        Start.tap(activity, R.id.btn_connect);
        Start.tap(activity, R.id.btn_disconnect);
        assertEquals("NOPROCESS", text(activity, R.id.status));
    }

    @Test
    public void statusShowsEachStateOpenVPNReports() throws Exception {
        APIServiceStandIn openvpn = Start.installOpenVPN();
        MainActivity activity = Start.launch();
        assertEquals("NOPROCESS", text(activity, R.id.status));
        openvpn.startVPN("");
        // Settling runs the queued main-looper work, which the test needs before the label shows
        // the reported state.
        Start.settle();
        assertEquals("CONNECTED", text(activity, R.id.status));
    }

    @Test
    public void openOpenVPNAddsProfileAndLaunchesItOrAsksForIt() throws Exception {
        APIServiceStandIn openvpn = Start.installOpenVPN();
        MainActivity activity = Start.launch();
        Start.tap(activity, R.id.status_no_network);
        // status_no_network is expected to add a profile and to start OpenVPN's launcher activity.
        assertEquals(Start.LAUNCHER, shadowOf(activity).peekNextStartedActivity().getComponent());
        assertEquals(1, openvpn.getProfiles().size());

        // Once the package is gone, status_no_network_more is expected to show a toast saying that
        // OpenVPN is required.
        shadowOf(app.getPackageManager()).removePackage(Start.OPENVPN);
        Start.tap(activity, R.id.status_no_network_more);
        assertEquals(app.getString(R.string.app_openvpn_connect_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionIsAskedForWithRationaleWhereDue() {
        Start.leaveOutOpenVPN();
        MainActivity activity = Start.launch();
        // Without the rationale flag, launching asks for the storage permission at once.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity = Start.launch();
        // A fresh activity has requested nothing yet: with the rationale flag set, the rationale
        // snackbar comes first, and its action triggers the request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(app.getString(R.string.permission_read_exteral_storage_rationale),
                text(activity, android.support.design.R.id.snackbar_text));
        Start.tap(activity, android.support.design.R.id.snackbar_action);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
