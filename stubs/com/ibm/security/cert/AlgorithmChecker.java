/*
 * Stand-in for the platform's certificate path algorithm checker, which no
 * registry serves: checks each certificate's signature algorithm, with its
 * issuer's key, and its public key against the constraints for SIGNATURE.
 * Reverse checking only.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public final class AlgorithmChecker extends PKIXCertPathChecker {

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private final AlgorithmConstraints constraints;

    private final TrustAnchor anchor;

    private PublicKey issuerKey;

    /**
     * This stub ignores the variant argument, while the JDK's own algorithm checker keeps it and
     * uses it when checking constraints.
     */
    public AlgorithmChecker(AlgorithmConstraints constraints, TrustAnchor anchor, String variant) {
        this.constraints = constraints;
        this.anchor = anchor;
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        if (forward) {
            throw new CertPathValidatorException("forward checking not supported");
        }
        issuerKey = anchor == null ? null
                : anchor.getTrustedCert() != null ? anchor.getTrustedCert().getPublicKey() : anchor.getCAPublicKey();
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        X509Certificate x509 = (X509Certificate) cert;
        String sigAlg = x509.getSigAlgName();
        boolean permitted = issuerKey == null ? constraints.permits(SIGNATURE, sigAlg, null)
                : constraints.permits(SIGNATURE, sigAlg, issuerKey, null);
        if (!permitted || !constraints.permits(SIGNATURE, x509.getPublicKey())) {
            throw new CertPathValidatorException("Algorithm constraints check failed: " + sigAlg);
        }
        issuerKey = x509.getPublicKey();
    }
}
