/*
 * Drives a single-screen VPN client that hands profile handling and connecting to the OpenVPN app
 * through its bound AIDL service. onStart binds to that service, and onServiceConnected asks for
 * API permission. Once that is granted, a status callback is registered, and it relays state
 * strings through mHandler into the status label. Profile files live in the external cache
 * directory and are refreshed by DownloadTask, guarded by isTimerStarted. Connecting replaces the
 * app-named profile and then starts it by UUID. Every service call and its answer passes through
 * onActivityResult, and prepareStartProfile calls it directly when no permission screen is needed.
 */
package com.valtavo.canadav;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.blinkt.openvpn.api.APIVpnProfile;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity  extends AppCompatActivity {

    /**
     * What values mHandler dispatches on; only MSG_UPDATE_STATE is handled in handleMessage.
     */
    private static final int MSG_UPDATE_STATE = 0;
    private static final int MSG_UPDATE_MYIP = 1;
    private static final String DEBUG_TAG = "LwfdVPN-Main";
    PackageManager pm;
    // Downloading file from server
    private boolean isTimerStarted;
    /**
     * Holds the Handler of the most recent delayed retry scheduled in onHostNotResolveable; each
     * retry replaces it with a new instance.
     */
    Handler handler_redo_download;

    public static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
    private View mLayout;
    private TextView lbl_vpn_server;
    private String openvpn_url  = "https://play.google.com/store/apps/details?id=de.blinkt.openvpn";
    private String appid_openvpn  = "de.blinkt.openvpn";

    private View mListContainer;
    private View mProgressContainer;
    private View mErrorContainer;

    private TextView mStatus;
    /**
     * Filled by get_current_ip from the cached server JSON and passed to each new DownloadTask; it
     * stays empty until that file has been parsed once.
     */
    private String current_ip = "";
    private Handler mHandler;
    //OpenVPN API
    private static final int START_PROFILE_EMBEDDED = 2;
    private static final int START_PROFILE_BYUUID = 3;
    private static final int ICS_OPENVPN_PERMISSION = 7;
    private static final int PROFILE_ADD_NEW = 8;
    /**
     * Set from the binder in onServiceConnected and cleared only in onServiceDisconnected; every
     * service call below checks it for null first, so calls made before binding completes do
     * nothing.
     */
    protected IOpenVPNAPIService mService = null;
    /**
     * Caches the UUID found by getAddedOpenVPNUUID; it is re-read before each use rather than
     * trusted across calls.
     */
    private String mAddedOpenVPNUUID = null;
    private ImageView buttonConnect;
    private ImageView buttonDisconnect;
    /**
     * Runs on a binder thread of the remote service, so it never touches views itself; only the
     * state string is forwarded, while uuid, message and level are dropped.
     */
    private  IOpenVPNStatusCallback mCallback = new IOpenVPNStatusCallback.Stub() {
        public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
            // mHandler is created in onStart before bindService, and the callback is registered
            // only after binding, so the target is set whenever this runs.
            Message msg = Message.obtain(mHandler, MSG_UPDATE_STATE, state);
            msg.sendToTarget();
        }
    };

    /**
     * Bind handshake: the service gives a permission intent only when this package has not yet
     * been allowed to use the API. Both paths end in onActivityResult with ICS_OPENVPN_PERMISSION,
     * which registers the status callback.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IOpenVPNAPIService.Stub.asInterface(service);
            try {
                // Request permission to use the API
                Intent i = mService.prepare(getApplicationContext().getPackageName());
                if (i!=null) {
                    startActivityForResult(i, ICS_OPENVPN_PERMISSION);
                } else {
                    // Called directly to reuse the same branch in onActivityResult; data is null
                    // and is never read there.
                    onActivityResult(ICS_OPENVPN_PERMISSION, Activity.RESULT_OK, null);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Sets up views and listeners. The service binding is left to onStart, so it is repeated every
     * time the activity becomes visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mLayout = findViewById(R.id.main_layout);
        mListContainer = findViewById(R.id.listContainer);
        mProgressContainer = findViewById(R.id.progressContainer);
        mErrorContainer = findViewById(R.id.goto_install_openvpn);
        lbl_vpn_server = findViewById(R.id.lbl_vpn_server);
        mStatus = findViewById(R.id.status);
        buttonConnect = findViewById(R.id.btn_connect);
        buttonDisconnect = findViewById(R.id.btn_disconnect);
        pm = this.getPackageManager();

        showGoogleAdView();

        // create_root_folder only requests the storage permission.
        create_root_folder();
        bindEvents();
        check_openvpn_installed();
    }

    /**
     * Shows the main panel when the OpenVPN package is present and the install prompt otherwise;
     * the two containers are always toggled together so exactly one is visible.
     */
    private void check_openvpn_installed(){
        if(appInstalledOrNot(appid_openvpn)){
            this.mListContainer.setVisibility(View.VISIBLE);
            this.mErrorContainer.setVisibility(View.GONE);
        }else{
            this.mListContainer.setVisibility(View.GONE);
            this.mErrorContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the permission is already granted this does nothing. When the system says a rationale
     * is due, the request waits until the user taps the indefinite Snackbar's action; otherwise it
     * is requested at once.
     */
    private void requestReadExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar.make(mLayout, R.string.permission_read_exteral_storage_rationale, Snackbar.LENGTH_INDEFINITE)

                        .setAction(R.string.app_name, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                            }
                        })
                        .show();
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode== REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE){
            if (grantResults.length > 0) {
                int permissionStatus = grantResults[0];
            }
        };
    }
    /**
     * Loads one ad into the layout's AdView each time onCreate runs.
     */
    private void showGoogleAdView(){
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * The argument is a package name. getPackageInfo throws NameNotFoundException for a package
     * that is not installed, and that is the only case mapped to false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    private String get_current_ip(){
        String server_ip = "";

        File filepath = new File(getApplicationContext().getExternalCacheDir(), getString(R.string.app_default_cache_json));
        if(filepath.exists()){
            try {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(filepath);
                    FileChannel fc = fis.getChannel();
                    // Maps the whole file read-only and decodes it with the platform default
                    // charset, so the file must fit in memory and be encoded in that charset.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    String fileContents = Charset.defaultCharset().decode(bb).toString();
                    fis.close();

                    JSONObject json = new JSONObject(fileContents);
                    JSONArray jsonarray = json.getJSONArray("data");
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonByArrayPosition    = jsonarray.getJSONObject(i);
                        server_ip = jsonByArrayPosition.getString("ip");
                        // An entry whose "ip" is JSON null is turned into an empty string rather
                        // than kept as text.
                        if(jsonByArrayPosition.isNull("ip")){
                            server_ip = "";

                        }
                        // current_ip is overwritten on every pass, so only the last entry
                        // survives.
                        current_ip = server_ip;
                    }
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return server_ip;
    }
    /**
     * Shows the spinner and starts a download only when Wi-Fi or mobile data is connected;
     * otherwise it just shows a toast and leaves the UI unchanged.
     */
    private void download_ovpn_profile(){
        if (isNetworkOn(getApplicationContext())) {

            showLoading(true);
            startDownloadTimer();
        }else{
            Toast.makeText(getApplicationContext(), getString(R.string.network_down), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A false first check is retried once after 50 ms, to allow for a connection still settling.
     * The sleep blocks the calling thread, which is the UI thread for every caller here.
     */
    public boolean isNetworkOn(Context context){
        boolean result = isNetworkOnCore(context);
        if (!result) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = isNetworkOnCore(context);
        }
        return result;
    }
    /**
     * Only Wi-Fi and mobile networks count, each needing to be both available and in the CONNECTED
     * detailed state. A null context or a missing ConnectivityManager gives false.
     */
    public boolean isNetworkOnCore(Context context){
        ConnectivityManager connMgr;
        if(context != null){
            connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connMgr != null){
                NetworkInfo networkInfo;

                if ((networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) != null)
                {
                    if (networkInfo.isAvailable() && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        return true;
                    }
                }

                if ((networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE))!= null)
                {
                    if (networkInfo.isAvailable() && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Cross-fades the spinner and the main panel. Hiding the spinner also clears isTimerStarted,
     * so the end of a download, successful or failed, re-enables startDownloadTimer.
     */
    public void showLoading(boolean show) {
        // Show progressbar
        if (show) {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
            mListContainer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.INVISIBLE);
        } else {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
            mListContainer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
            isTimerStarted = false;
        }

    }

    public void startDownloadTimer(){

        // Guard against overlapping downloads: isTimerStarted is cleared only by
        // showLoading(false) and by onStart, so a second call before either of those returns here
        // without starting a task.
        if(this.isTimerStarted){
            Log.d(DEBUG_TAG, "Another Timer started!");
            return;
        }
        this.isTimerStarted = true;

        // The application context is passed so the task does not hold this activity.
        DownloadTask task = new DownloadTask(getApplicationContext(),current_ip);
        task.setTaskListener(new DownloadTask.DownloadTaskListener() {
            @Override
            public void onTaskSuccess() {
                Log.d(DEBUG_TAG, "onTaskSuccess!");
                // Hides the spinner before the label is refreshed; the label then shows the last
                // "ip" from the newly cached JSON.
                showLoading(false);
                String server_ip = get_current_ip();
                lbl_vpn_server.setText(server_ip);
            }
            @Override
            public void onHostNotResolveable(){
                // run the stop VPN, and then retry DNS after delay
                disconnect_vpn();
                // The running VPN is stopped first, and the download is attempted again 5000 ms
                // later on the UI thread through startDownloadTimer, which still applies its
                // isTimerStarted guard.
                handler_redo_download = new Handler();
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startDownloadTimer();
                    };
                };

                handler_redo_download.postDelayed(myRunnable, 5000);
            }
            @Override
            public void onTaskFailed(String message) {
                Log.d(DEBUG_TAG, "onTaskFailed!");
                // Failure restores the main panel and shows the task's message to the user.
                showLoading(false);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        // The task is given the query API address from resources as its only parameter.
        task.execute(getString(R.string.app_default_server_query_api));


    }

    /**
     * True when NetType yields a non-empty string; a null from any failure counts as not ready.
     */
    public boolean isNetworkReady(){
        String _nettype = NetType(this);
        Log.d(DEBUG_TAG, "NetType:"+_nettype);

        return (_nettype != null && _nettype.length() > 0);

    }
    /**
     * Returns "wifi" for Wi-Fi, or the lower-cased extra info of any other active network. Any
     * exception, including having no active network, gives null.
     */
    public String NetType(Context context) {
        try{
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            String type = info.getTypeName().toLowerCase();
            if (!type.equalsIgnoreCase("wifi")) {
                type = info.getExtraInfo().toLowerCase();
            }
            return type;
        }
        catch(Exception e){
            return null;
        }
    }
    /**
     * Hands the cached .ovpn file to the OpenVPN app's import activity as a file URI. When the
     * file is missing it starts a fresh download and tells the user instead.
     */
    private void connect_openvpn_v2(){
        File filepath = new File(getApplicationContext().getExternalCacheDir(), getString(R.string.app_default_ovpn_filename));
        if(filepath.exists()){

            if (appInstalledOrNot(appid_openvpn)) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Targets that activity explicitly by package and class name, so no chooser is
                // shown.
                intent.setComponent(new ComponentName(appid_openvpn, "de.blinkt.openvpn.activities.ConfigConverter"));
                intent.setData(Uri.fromFile(filepath));
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), getString(R.string.app_openvpn_connect_required) , Toast.LENGTH_LONG).show();

            }
        }else{
            download_ovpn_profile();
            Toast.makeText(getApplicationContext(), "OpenVPN profile file not exist." , Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens the store app through the market: scheme, or the web page when no activity handles
     * that scheme.
     */
    private void gotoPlayStoreInstallApp(String packagename){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packagename)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packagename)));
        }
    }

    /**
     * Prepares and adds the profile, then opens the OpenVPN app's launcher screen. Nothing happens
     * when the package has no launch intent.
     */
    private void launch_openvpn() {
        if (appInstalledOrNot(appid_openvpn)) {
            PackageManager manager = getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(appid_openvpn);
            if (i != null) {
                try {
                    // When no VPN permission screen is needed, this adds the profile synchronously
                    // before the app is opened; otherwise the add waits for the permission result.
                    prepareStartProfile(PROFILE_ADD_NEW);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                startActivity(i);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.app_openvpn_connect_required), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Wires the install prompts to the store, the no-network texts to launch_openvpn, and the
     * connect, disconnect and reload buttons.
     */
    private void bindEvents() {

        ImageView install_openvpn_icon = findViewById(R.id.install_openvpn_icon);
        install_openvpn_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoPlayStoreInstallApp(appid_openvpn);
            }
        });
        TextView install_openvpn_text = findViewById(R.id.install_openvpn_text);
        install_openvpn_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoPlayStoreInstallApp(appid_openvpn);
            }
        });
        TextView openvpn_no_network = findViewById(R.id.status_no_network);
        // The resource string is a format pattern, and the app name fills its placeholder.
        String openvpn_no_network_string = String.format(getString(R.string.openvpn_no_network), getString(R.string.app_name));
        openvpn_no_network.setText(openvpn_no_network_string);
        openvpn_no_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launch_openvpn();
            }
        });
        TextView openvpn_no_network_more = findViewById(R.id.status_no_network_more);
        openvpn_no_network_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launch_openvpn();
            }
        });
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connecting always goes through the add-then-start sequence in startembedded.
                startembedded();

            }
        });
        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnect_vpn();
            }
        });
        ImageView btn_reload = findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download_ovpn_profile();
            }
        });

    }
    /**
     * Rechecks installation on every resume, so returning from the store after installing switches
     * to the main panel.
     */
    @Override
    public void onResume() {
        super.onResume();
        check_openvpn_installed();
    }

    /**
     * Reads the cached .ovpn file into one string. With addNew, any earlier profile named after
     * the app is removed and the config is re-added under that name as not user-editable. Without
     * addNew, the raw config is started directly. An empty file or an unbound service does
     * nothing, and any exception is only logged.
     */
    private void startEmbeddedProfile(boolean addNew)
    {
        File filepath = new File(getApplicationContext().getExternalCacheDir(), getString(R.string.app_default_ovpn_filename));
        if(filepath.exists()){
            try {
                BufferedReader br = new BufferedReader(new FileReader(filepath));
                String line;
                String config = "";
                // readLine strips line endings, so "\n" is appended to keep the config's line
                // structure.
                while ((line = br.readLine()) != null) {
                    config=config+line+"\n";
                }
                line = br.readLine();
                br.close();
                if(config.length()>0 && mService!=null){

                    if(addNew)
                    {

                        Log.d(DEBUG_TAG,"addNewVPNProfile");
                        // Only the last profile matching the app name is removed, so the app keeps
                        // at most one such profile, provided no duplicates already exist.
                        mAddedOpenVPNUUID = getAddedOpenVPNUUID();
                        if(mAddedOpenVPNUUID!=null){
                            Log.d(DEBUG_TAG,"RemoveOpenVPNProfile");
                            mService.removeProfile(mAddedOpenVPNUUID);
                        }
                        // Nothing is started here; the START_PROFILE_BYUUID pass started by
                        // startembedded looks this profile up by name.
                        mService.addNewVPNProfile(getString(R.string.app_name), false, config);
                        // later, connect from onActivityResult with START_PROFILE_BYUUID
                    }else{
                        Log.d(DEBUG_TAG,"startVPN");
                        mService.startVPN(config);
                    }
                }

            }catch (Exception e){
                Log.d(DEBUG_TAG,""+e.toString());
                e.printStackTrace();
            }

        }

    }
    /**
     * Order matters: mHandler exists before the bind, so callbacks can post to it, and
     * isTimerStarted is reset synchronously before the posted runnable runs 200 ms later, so that
     * runnable's download is never blocked by a stale flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Created on the UI thread, so handleMessage runs there and may set the label; msg.obj is
        // the state string from mCallback.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == MSG_UPDATE_STATE) {
                    mStatus.setText((CharSequence) msg.obj);
                }
            }
        };
        bindService();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (appInstalledOrNot(appid_openvpn)) {
                    // Skips the refresh only when the label already reads CONNECTED, compared
                    // ignoring case; within the first 200 ms the callback may not have reported
                    // yet, so a connected VPN can still trigger a download.
                    if(!mStatus.getText().toString().equalsIgnoreCase ("CONNECTED")){
                        download_ovpn_profile();
                    }else{
                        Log.d(DEBUG_TAG,"connected, do nothing");
                    }
                }

            }
        }, 200);
        this.isTimerStarted = false;
    }


    private void bindService() {
        // The intent's action is the AIDL interface's full name, and it is limited to the OpenVPN
        // package. BIND_AUTO_CREATE starts the service if it is not running.
        Intent i = new Intent(IOpenVPNAPIService.class.getName());
        i.setPackage(appid_openvpn);

        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        unbindService(mConnection);
    }

    /**
     * The callback is unregistered before unbinding, while the binder still works. mService is not
     * cleared here; onServiceDisconnected is what nulls it.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (mService != null) {
                mService.unregisterStatusCallback(mCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unbindService();
    }
    /**
     * Asks the service to drop the current connection; it is a no-op when unbound, and remote
     * errors are only printed.
     */
    private void disconnect_vpn(){
        try {
            if (mService != null) {
                mService.disconnect();
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Two steps: the PROFILE_ADD_NEW pass replaces the app's profile, and 200 ms later the
     * START_PROFILE_BYUUID pass starts it. The start relies on the add having finished by then,
     * which holds when no permission screen is shown.
     */
    private void startembedded(){
        try {
            prepareStartProfile(PROFILE_ADD_NEW);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        prepareStartProfile(START_PROFILE_BYUUID);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the UUID of the last profile whose name equals the app name, ignoring case, or null
     * when there is no such profile, no service, or a remote error.
     */
    private String getAddedOpenVPNUUID()
    {
        String uuid = null;
        if(mService!=null)
        {
            try {
                List<APIVpnProfile> vpnList = mService.getProfiles();
                for (APIVpnProfile vpn : vpnList)
                {
                    if(vpn.mName.equalsIgnoreCase(getString(R.string.app_name)))
                        uuid = vpn.mUUID;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        return uuid;
    }
    /**
     * prepareVPNService returns null when VPN permission is already held; onActivityResult then
     * runs synchronously with RESULT_OK. Otherwise the system dialog's result arrives later under
     * the same request code. An unbound service makes this a no-op.
     */
    private void prepareStartProfile(int requestCode) throws RemoteException {
        if(mService!=null)
        {
            Intent requestpermission = mService.prepareVPNService();
            if(requestpermission == null) {
                onActivityResult(requestCode, Activity.RESULT_OK,null);
            } else {
                startActivityForResult(requestpermission, requestCode);
            }
        }
    }
    /**
     * Dispatcher for every service step, whether it comes back from a permission dialog or is
     * called directly. Any result other than RESULT_OK is ignored, so refusing API permission
     * leaves the status callback unregistered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == START_PROFILE_EMBEDDED)
            {
                startEmbeddedProfile(false);
            }

            if (requestCode == START_PROFILE_BYUUID)
            {
                if(mService!=null)
                {
                    try {
                        // Prefers the stored profile found by name; when none exists it falls back
                        // to starting the cached config without storing it.
                        mAddedOpenVPNUUID = getAddedOpenVPNUUID();
                        if(mAddedOpenVPNUUID!=null)
                            mService.startProfile(mAddedOpenVPNUUID);
                        else
                            startEmbeddedProfile(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if(requestCode == ICS_OPENVPN_PERMISSION) {
                if(mService!=null)
                {
                    try {
                        mService.registerStatusCallback(mCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            // Unlike the other branches, this one does not check mService here;
            // startEmbeddedProfile checks it before any service call.
            if(requestCode == PROFILE_ADD_NEW) {

                startEmbeddedProfile(true);
            }

        }
    }

    /**
     * Only requests storage permission; no folder is created here.
     */
    private void create_root_folder(){
        requestReadExternalStoragePermission();
    }
}
