/*
 * Shared Robolectric helpers, used both by MainActivityTest and by start(). installOpenVPN or
 * leaveOutOpenVPN decides what binding OpenVPN's API service gives, serve puts ProfileServer on
 * the port of the app's query URL, and launch, tap and settle build and drive MainActivity. The
 * OpenVPN setup and the server must be in place before launch. Every helper that acts on the UI
 * ends by idling the main looper for one second, so that posted work reaches the screen.
 */
package com.valtavo.canadav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.api.APIServiceStandIn;
import de.blinkt.openvpn.api.IOpenVPNAPIService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import profileserver.ProfileServer;

/**
 * The start: Robolectric is the host. It installs OpenVPN for Android (or, with -Dopenvpn=absent, leaves it
 * out), starts the stand-in profile server on stubs/profiles (or -Dprofiles=), starts MainActivity, taps each
 * view id of -Dtaps= in order, and prints what the screen shows after the start and after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static final String OPENVPN = "de.blinkt.openvpn";
    /**
     * Launcher component of OpenVPN for Android; tests compare started intents against it.
     */
    static final ComponentName LAUNCHER = new ComponentName(OPENVPN, OPENVPN + ".Main");

    /** Installs OpenVPN for Android with a launcher activity and binds its API service to the stand-in. */
    static APIServiceStandIn installOpenVPN() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(LAUNCHER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(LAUNCHER, filter);
        APIServiceStandIn service = new APIServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IOpenVPNAPIService.class.getName()).setPackage(OPENVPN),
                new ComponentName(OPENVPN, APIServiceStandIn.class.getName()), service);
        return service;
    }

    /** As on a device without OpenVPN for Android: its API service can't be bound. */
    static void leaveOutOpenVPN() {
        // bindService for this action then reports failure.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IOpenVPNAPIService.class.getName());
    }

    /** Starts the stand-in profile server on the port of the app's query URL. */
    static HttpServer serve(String data) throws IOException {
        String url = RuntimeEnvironment.getApplication().getString(R.string.app_default_server_query_api);
        // getPort gives -1 when the URL names no port, and the server's socket address rejects
        // that, so the query URL needs an explicit port; the server listens on loopback only.
        return ProfileServer.start(Uri.parse(url).getPort(), new File(data));
    }

    /** Builds and starts MainActivity, its AsyncTasks run where they are started, and lets its delays run. */
    static MainActivity launch() {
        // Must come before buildActivity, so that AsyncTasks started during setup run
        // doInBackground on the calling thread instead of a background pool.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    static void settle() {
        // Advances Robolectric's clock by one second and runs whatever falls due; work delayed
        // longer than that stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void start() throws Exception {
        if ("absent".equals(System.getProperty("openvpn"))) {
            leaveOutOpenVPN();
        } else {
            installOpenVPN();
        }
        HttpServer server = serve(System.getProperty("profiles", "stubs/profiles"));
        try {
            MainActivity activity = launch();
            print(activity, "start");
            // Splitting an empty or comma-ended list yields empty names, which are skipped below.
            for (String name : System.getProperty("taps", "").split(",")) {
                if (!name.isEmpty()) {
                    // An unknown name gives id 0, which no view has, so only id names from the
                    // app's resources work.
                    tap(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
                    print(activity, name);
                }
            }
        } finally {
            // Stops the server even when the launch or a tap throws.
            server.stop(0);
        }
    }

    private static void print(MainActivity activity, String after) {
        // The progress panel wins over the list, and when neither is visible the install panel is
        // assumed.
        String panel = shown(activity, R.id.progressContainer) ? "loading"
                : shown(activity, R.id.listContainer) ? "list" : "install";
        Intent started = shadowOf(activity).peekNextStartedActivity();
        System.out.println("after " + after + ": panel=" + panel
                + " | server=" + text(activity, R.id.lbl_vpn_server)
                + " | status=" + text(activity, R.id.status)
                + " | toast=" + ShadowToast.getTextOfLatestToast()
                + " | started=" + (started == null ? null : started.toUri(0)));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
