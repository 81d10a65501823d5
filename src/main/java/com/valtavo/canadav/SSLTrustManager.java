/*
 * Builds one TLS socket factory per process that trusts whatever the platform's default trust
 * store trusts, and gives that same factory to every caller of instance().
 */
package com.valtavo.canadav;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

// The app's trust manager for HTTPS: one shared TLS context on the platform's default trust managers.
public class SSLTrustManager {

    private static SSLTrustManager sInstance;
    private final SSLSocketFactory mSocketFactory;

    private SSLTrustManager() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trust anchors.
        tmf.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        mSocketFactory = context.getSocketFactory();
    }

    /**
     * Synchronized so that racing first calls build only one instance; a setup failure leaves
     * sInstance null, so the next call tries again.
     */
    public static synchronized SSLTrustManager instance() {
        if (sInstance == null) {
            try {
                sInstance = new SSLTrustManager();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return mSocketFactory;
    }
}
