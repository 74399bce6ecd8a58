/*
 * Signals a certificate chain that failed validation, with an optional cause.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

/**
 * A certificate chain that could not be validated.
 */
public class PathValidationException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /**
     * Message text for a chain that reaches no trusted certificate.
     */
    public static final String NO_TRUST_ANCHOR = "No trusted certificate found";

    public PathValidationException(String message) {
        super(message);
    }

    public PathValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
