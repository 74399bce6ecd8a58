package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider that hands the PKIX trust manager factory to JSSE:
 * {@code TrustManagerFactory.getInstance("PKIX", new PkixTrustProvider())}.
 */
public final class PkixTrustProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public PkixTrustProvider() {
        super("PkixTrust", "1.0", "PKIX trust manager factory");
        put("TrustManagerFactory.PKIX", PkixTrustManagerFactory.class.getName());
    }
}
