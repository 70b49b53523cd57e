/*
 * Builds trust managers that trust exactly the X.509 certificates read from the given streams, by
 * loading them into an empty in-memory key store and initialising a default-algorithm
 * TrustManagerFactory from it.
 */
package com.ralnoro.consumer.spider.rest;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustManagers {

    /**
     * Returns null when no streams are given or anything fails, which SSLContext.init treats as a
     * request for the default trust managers.
     */
    public static TrustManager[] createTrustManagers(InputStream... trustedCertificatesInputStream) {
        TrustManagerFactory trustManagerFactory = createTrustManagerFactory(trustedCertificatesInputStream);
        return trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers();
    }

    private static TrustManagerFactory createTrustManagerFactory(InputStream... trustedCertificatesInputStream) {
        TrustManagerFactory trustManagerFactory = null;
        if ((trustedCertificatesInputStream != null) && (trustedCertificatesInputStream.length > 0)) {
            // We build the result trust manager ourselves
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream creates an empty store, so only the supplied
                // certificates end up trusted.
                localTrustStore.load(null);

                int index = 0;
                for (InputStream trustedCertificateInputStream : trustedCertificatesInputStream) {
                    // Add trusted certificates to the above trust store
                    Certificate certificate = certificateFactory.generateCertificate(trustedCertificateInputStream);
                    // Aliases are the stream positions as strings, 0, 1, 2 and so on, so each
                    // certificate gets a distinct entry.
                    localTrustStore.setCertificateEntry(Integer.toString(index++), certificate);

                    if (trustedCertificateInputStream != null) {
                        trustedCertificateInputStream.close();
                    }
                }

                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(localTrustStore);
            } catch (Exception ignored) {

            }
        }
        // Still null if any step above threw, since the catch discards the exception, so a failure
        // partway yields null and never a partial trust set.
        return trustManagerFactory;
    }


}
