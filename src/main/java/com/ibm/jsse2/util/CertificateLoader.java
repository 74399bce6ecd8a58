package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads trusted certificates from key stores.
 */
public final class CertificateLoader {

    /**
     * @return the X.509 certificate of every entry of the store.
     */
    public static Set<X509Certificate> loadTrustedCertificates(KeyStore ks) throws KeyStoreException {
        Set<X509Certificate> certs = new HashSet<X509Certificate>();
        for (String alias : Collections.list(ks.aliases())) {
            Certificate cert = ks.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                certs.add((X509Certificate) cert);
            }
        }
        return certs;
    }
}
