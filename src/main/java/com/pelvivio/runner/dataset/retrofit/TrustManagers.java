/*
 * Builds trust managers that trust the X.509 certificates read from the given streams. It returns
 * null when no streams are given or loading fails.
 */
package com.pelvivio.runner.dataset.retrofit;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustManagers {
    public static TrustManager[] createTrustManagers(InputStream... certificates) {
        TrustManagerFactory tmf = buildTrustManagerFactory(certificates);
        return tmf == null ? null : tmf.getTrustManagers();
    }

    private static TrustManagerFactory buildTrustManagerFactory(InputStream... certificates) {
        TrustManagerFactory tmf = null;
        if (certificates != null && certificates.length > 0) {
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream creates an empty store; setCertificateEntry would
                // throw on a store that was never loaded.
                keyStore.load(null);
                int index = 0;
                for (InputStream certificate : certificates) {
                    // Aliases are the stream positions "0", "1" and so on, giving each certificate
                    // its own entry. Each stream is closed once parsed.
                    String certificateAlias = Integer.toString(index++);
                    keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));
                    if (certificate != null) {
                        certificate.close();
                    }
                }
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
            } catch (Exception e) {
            }
        }
        // A caught exception leaves tmf null, and ApiClientFactory passes that null to
        // SSLContext.init, which then uses platform defaults.
        return tmf;
    }
}
