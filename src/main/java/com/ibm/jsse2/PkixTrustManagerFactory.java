/*
 * Backs TrustManagerFactory for PKIX: each engineInit builds one CertificateTrustManager, from a
 * key store or from PKIXBuilderParameters wrapped in CertPathTrustManagerParameters, and
 * engineGetTrustManagers hands out that manager. An engineInit call must come first; a later call
 * replaces the manager.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Creates the certificate trust manager from a key store or from PKIX parameters.
 */
public final class PkixTrustManagerFactory extends TrustManagerFactorySpi {

    private static final String ALIAS = "PKIX";

    private CertificateTrustManager trustManager;

    @Override
    protected void engineInit(KeyStore ks) throws KeyStoreException {
        trustManager = new CertificateTrustManager(ALIAS, ks);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Any other spec type yields null, which the next check rejects along with
        // CertPathParameters that are not builder parameters.
        CertPathParameters parameters = spec instanceof CertPathTrustManagerParameters
                ? ((CertPathTrustManagerParameters) spec).getParameters() : null;
        if (!(parameters instanceof PKIXBuilderParameters)) {
            throw new InvalidAlgorithmParameterException("PKIXBuilderParameters in CertPathTrustManagerParameters required");
        }
        trustManager = new CertificateTrustManager(ALIAS, (PKIXBuilderParameters) parameters);
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        if (trustManager == null) {
            throw new IllegalStateException("TrustManagerFactory is not initialized");
        }
        // Each call wraps the same manager in a new one-element array.
        return new TrustManager[] { trustManager };
    }
}
