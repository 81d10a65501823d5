/*
 * Downloads a JSON document of server entries on a background thread, keeps a copy in the external
 * cache, and writes the decoded "ovpn" text from it to a profile file, then reports the outcome to
 * a listener on the UI thread. doInBackground first probes DNS with isResolvingReady, then fetches
 * the URL into a temp file through doDownload; any failure gives a null file. onPostExecute passes
 * that file to saveTaskReturnFile, which copies it and calls save_ovpn_to_file. The
 * hostResolveable field is set in the background step and read later to decide whether
 * onHostNotResolveable follows a failure.
 */
package com.valtavo.canadav;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends AsyncTask<String, Long, File> {

    /**
     * Sent as the X-IP header. It stays empty unless the constructor gets a non-empty value, so
     * null never reaches the header.
     */
    private String mCurrentIp = "";
    protected Context mContext;
    private static final String DEBUG_TAG = "LwfdVPN-Task";
    private static final int CONNECTION_TIMEOUT = 10000; // ms
    private static final int READ_TIMEOUT = 15000; // ms
    private DownloadTaskListener mListener;
    /**
     * Starts true, so a failure before the DNS probe (temp file creation) reports only
     * onTaskFailed and not an unresolvable host.
     */
    private boolean hostResolveable = true;
    public DownloadTask(Context context, String currentIp) {
        mContext = context;
        if (null != currentIp && currentIp.length() > 0)
            mCurrentIp = currentIp;
    }

    /**
     * The methods are empty by default, so subclasses override only what they need. All are called
     * on the UI thread from saveTaskReturnFile.
     */
    public
    abstract static class DownloadTaskListener{
        public void onTaskSuccess()
        {}
        public void onTaskFailed(String err)
        {}

        public  void onHostNotResolveable()
        {}
    }

    public void setTaskListener(DownloadTaskListener listener)
    {
        mListener = listener;
    }

    /**
     * params[0] is the URL. The result is null when the temp file can't be created, when the DNS
     * probe fails, when the response is not OK, or when both download attempts throw.
     */
    @Override
    protected File doInBackground(String... params) {
        File fileOut = null;
        try {
            fileOut = File.createTempFile("download", ".tmp");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (fileOut != null) {

            Boolean checkPassed = false;
            hostResolveable = isResolvingReady();
            if (hostResolveable)
                try {
                    checkPassed = doDownload(params[0],fileOut);
                } catch (IOException | HttpRequest.HttpRequestException e) {
                    e.printStackTrace();
                }

            // A null result is the only failure signal that saveTaskReturnFile reads.
            if(!checkPassed)
            {
                fileOut = null;
                return fileOut;
            }
        }

        return fileOut;
    }

    /**
     * Runs a blocking DNS lookup, so it must stay off the UI thread. Any non-empty address counts
     * as ready, and only UnknownHostException maps to false.
     */
    public boolean isResolvingReady() {
        InetAddress address = null;
        boolean  resolveReady = false;
        try {
            address = InetAddress.getByName("resolve-check.example");
            String addressStr = address.getHostAddress();
            if(null != addressStr) {
                if (addressStr.length() > 0) {
                    android.util.Log.d(DEBUG_TAG,"address:" + addressStr);
                    resolveReady = true;
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return resolveReady;
    }

    /**
     * Makes at most two attempts. Any exception from the first starts a second, and the second's
     * exceptions propagate to doInBackground. A false return (a non-OK status) is not retried.
     */
    public boolean doDownload(String aUrl,File file) throws HttpRequest.HttpRequestException, IOException {
        try {
            return realDownload(aUrl,file);
        } catch (Exception e) {
            return realDownload(aUrl,file);
        }
    }

    private boolean realDownload(String aUrl, File fileOut) throws HttpRequest.HttpRequestException ,IOException
    {
        boolean checkPassed = false;
        try {
            HttpRequest request = HttpRequest.get(aUrl);
            setRequestCommon(request);
            android.util.Log.d(DEBUG_TAG,"Download url:" +aUrl );
            // ok() sends the request and checks for status 200. Any other code leaves checkPassed
            // false and nothing is received.
            if ( request.ok()) {
                request.receive(fileOut);
                checkPassed = true;
            }
        } catch (HttpRequest.HttpRequestException e) {
            throw e;
        }
        return checkPassed;
    }

    @Override
    protected void onPostExecute(File file) {
        saveTaskReturnFile(file);
    }

    /**
     * Success depends only on extracting the profile; a failed cache copy is logged and ignored.
     * On failure the listener gets onTaskFailed first, then onHostNotResolveable only when the DNS
     * probe had failed.
     */
    void saveTaskReturnFile(File file) {

        String errorString = "";
        Boolean isSuccessful = false;
        if (file != null) {
            android.util.Log.d(DEBUG_TAG, "Downloaded file to: " + file.getAbsolutePath());

            File cacheFile = new File(mContext.getExternalCacheDir(),
                    mContext.getString(R.string.app_default_cache_json));
            try {
                // Deleting first means a stale cache copy is gone even if the copy below then
                // throws.
                cacheFile.delete();
                copyFile(file, cacheFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            File ovpnFile = new File(mContext.getExternalCacheDir(),
                    mContext.getString(R.string.app_default_ovpn_filename));
            try {
                save_ovpn_to_file(file, ovpnFile);
                isSuccessful = true;
            } catch (IOException e) {
                e.printStackTrace();
                errorString = e.getMessage();
            }
        } else {
            errorString = mContext.getString(R.string.app_download_vpn_profile_fail);
            android.util.Log.d(DEBUG_TAG, "Download failed");
        }
        if (mListener != null)
        {
            if (isSuccessful)
            {
                mListener.onTaskSuccess();
            }
            else
            {
                mListener.onTaskFailed(errorString);

                if (!hostResolveable)
                {
                    mListener.onHostNotResolveable();
                }
            }
        }

    }

    /**
     * Copies with a single transferTo call from position 0. dst is created or truncated, and both
     * channels are closed in finally even when the copy throws.
     */
    void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Expects {"data":[{"ip":...,"ovpn":...}]}. Each entry whose decoded ovpn is non-empty
     * overwrites the output file, so with two valid entries the second one's text remains.
     * Malformed JSON or a missing key becomes an IOException carrying the download-failure string,
     * which saveTaskReturnFile passes to onTaskFailed.
     */
    void save_ovpn_to_file(File jsonFile, File ovpnFile) throws IOException {
        FileInputStream stream = new FileInputStream(jsonFile);
        try {
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            // The mapped bytes are decoded with the platform default charset, not a fixed one.
            String cacheString = Charset.defaultCharset().decode(bb).toString();
            JSONObject json = new JSONObject(cacheString);
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject aData = data.getJSONObject(i);
                // The value is unused, but getString throws JSONException when "ip" is absent, so
                // one such entry fails the whole parse.
                aData.getString("ip");
                String ovpn = aData.getString("ovpn");
                if (ovpn.length() > 0) {
                    String strOVPN = convert_base64(ovpn);
                    if (strOVPN.length() > 0)
                    {
                        write_string_to_file(ovpnFile, strOVPN);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(mContext.getString(R.string.app_download_vpn_profile_fail), e);
        } finally {
            stream.close();

        }
    }

    /**
     * FileWriter replaces any existing content. Write errors are logged and rethrown, and the
     * writer is closed in finally.
     */
    public void write_string_to_file(File fileToWrite, String dataToSave) throws IOException {
        Writer writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(fileToWrite));
            writer.write(dataToSave);
        } catch (IOException e) {
            android.util.Log.w(DEBUG_TAG, e.getMessage(), e);
            throw e;
        } finally {
            if (writer != null)
                writer.close();
        }
    }

    /**
     * Returns "" for null or empty input, and also when UTF-8 decoding raises
     * UnsupportedEncodingException. For example, "aGk=" becomes "hi", while text that is not
     * base64 is returned unchanged.
     */
    public String convert_base64(String oldString) {
        String newString = "";

        if (TextUtils.isEmpty(oldString)) {
            return newString;
        }

        try {
            newString = new String(Base64.decode(oldString, Base64.DEFAULT), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // not valid base64, keep the original text
            e.printStackTrace();
            newString = oldString;
        }


        return newString;
    }

    /**
     * Sets a 10 s connect timeout and a 15 s read timeout, follows redirects, and adds the X-IP
     * and X-Tag-ID headers. It must run before request.ok(), because ok() opens the connection.
     */
    private void setRequestCommon(HttpRequest request) {
        request.readTimeout(READ_TIMEOUT).connectTimeout(CONNECTION_TIMEOUT)
                .followRedirects(true)
                .header("X-IP", mCurrentIp)
                .header("X-Tag-ID", mContext.getString(R.string.app_default_query_tag));

        prepareHttpsCheck(request);
    }

    // use the app's trust manager for HTTPS connections
    private HttpRequest prepareHttpsCheck(HttpRequest request) {
        HttpURLConnection conn = request.getConnection();

        // Plain http URLs skip this branch and keep the default socket handling.
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setSSLSocketFactory(SSLTrustManager.instance().getSSLSocketFactory());
        }

        return request;
    }
}
