/*
 * Checks PkixTrustProvider through the standard TrustManagerFactory API. A trust manager built
 * from a key store must report exactly that store's certificates as accepted issuers, and none
 * when it is built from null. The trust checks must refuse a null or empty chain and a null or
 * empty auth type. The factory must refuse parameters that are not PKIX ones.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class PkixTrustProviderTest {

    private static X509TrustManager trustManager(KeyStore ks) throws Exception {
        // Passing the provider object directly makes getInstance use it without looking it up
        // among the registered providers.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", new PkixTrustProvider());
        tmf.init(ks);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    @Test
    void trustManagerAcceptsTheStoresCertificates() throws Exception {
        // Loads the running JDK's cacerts file. KeyStore.getInstance(File, char[]) detects the
        // store type itself.
        KeyStore cacerts = KeyStore.getInstance(
                new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
        Set<X509Certificate> expected = new HashSet<X509Certificate>();
        for (String alias : Collections.list(cacerts.aliases())) {
            expected.add((X509Certificate) cacerts.getCertificate(alias));
        }
        X509Certificate[] issuers = trustManager(cacerts).getAcceptedIssuers();
        // Comparing the length with the set size makes a certificate that is reported twice fail,
        // and the set comparison then checks the members.
        assertEquals(expected.size(), issuers.length);
        assertEquals(expected, new HashSet<X509Certificate>(Arrays.asList(issuers)));

        assertEquals(0, trustManager(null).getAcceptedIssuers().length);
    }

    @Test
    void checksRefuseAMissingChainOrAuthType() throws Exception {
        X509TrustManager tm = trustManager(null);
        X509Certificate[] none = new X509Certificate[0];
        // The chain is non-empty, though its one element is null, so the two checks below test
        // only the auth type, null and then empty.
        X509Certificate[] chain = { null };
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(none, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain, null));
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain, ""));
    }

    @Test
    void factoryRefusesParametersOtherThanPkix() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", new PkixTrustProvider());
        // An anonymous ManagerFactoryParameters matches no PKIX parameter type.
        assertThrows(InvalidAlgorithmParameterException.class, () -> tmf.init(new ManagerFactoryParameters() { }));
    }
}
