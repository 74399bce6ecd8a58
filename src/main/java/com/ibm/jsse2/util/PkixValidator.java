package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * The base of the validators that check certificate chains against trusted certificates.
 */
public abstract class PkixValidator {

    final String variant;

    /**
     * The time the chain is validated at; null for now.
     */
    Date validationDate;

    /**
     * @param type the kind of validator, e.g. PKIX
     */
    PkixValidator(String type, String variant) {
        this.variant = variant;
    }

    public static PkixValidator fromTrustedCertificates(String alias, String variant,
            Collection<X509Certificate> trustedCerts) {
        return new ExtendedPkixValidator(variant, trustedCerts);
    }

    public static PkixValidator fromParameters(String alias, String variant,
            PKIXBuilderParameters parameters) {
        return new ExtendedPkixValidator(variant, parameters);
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    /**
     * Validates the chain and returns it, ending with its trust anchor.
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException {
        return buildChain(chain, otherCerts, constraints, parameter);
    }

    abstract X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException;
}
