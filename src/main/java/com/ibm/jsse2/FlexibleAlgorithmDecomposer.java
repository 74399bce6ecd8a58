package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

import java.util.Arrays;
import java.util.Set;

/*
 * Splits algorithm names into their parts, and TLS cipher suite names
 * too unless only X.509 names are to be split.
 */
final class FlexibleAlgorithmDecomposer extends AlgorithmDecomposer {

    private final boolean onlyX509;

    FlexibleAlgorithmDecomposer() {
        this(false);
    }

    FlexibleAlgorithmDecomposer(boolean onlyX509) {
        this.onlyX509 = onlyX509;
    }

    @Override
    public Set<String> decompose(String algorithm) {
        Set<String> parts = super.decompose(algorithm);
        int with = algorithm == null ? -1 : algorithm.indexOf("_WITH_");
        if (onlyX509 || with < 0 || !algorithm.startsWith("TLS_")) {
            return parts;
        }
        // key exchange and authentication, e.g. ECDHE_RSA
        parts.addAll(Arrays.asList(algorithm.substring(4, with).split("_")));
        // cipher, mode and MAC, e.g. AES_128_CBC_SHA256
        String cipher = algorithm.substring(with + 6);
        int mac = cipher.lastIndexOf('_');
        parts.add(cipher.substring(mac + 1));
        cipher = cipher.substring(0, Math.max(mac, 0));
        int mode = cipher.lastIndexOf('_');
        if (mode > 0 && cipher.substring(mode + 1).matches("CBC|GCM|CCM")) {
            parts.add(cipher.substring(mode + 1));
            cipher = cipher.substring(0, mode);
        }
        parts.add(cipher);
        return parts;
    }
}
