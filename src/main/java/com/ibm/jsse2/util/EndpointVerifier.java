package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sun.security.util.HostnameChecker;

/**
 * Checks that a certificate names the host it was received from.
 */
public final class EndpointVerifier {

    private final HostnameChecker checker;

    private EndpointVerifier(HostnameChecker checker) {
        this.checker = checker;
    }

    /**
     * @param type 1 for the HTTPS rules, 2 for the LDAP rules.
     */
    public static EndpointVerifier getInstance(byte type) {
        return new EndpointVerifier(HostnameChecker.getInstance(type));
    }

    public void verify(String hostname, X509Certificate cert) throws CertificateException {
        checker.match(hostname, cert);
    }
}
