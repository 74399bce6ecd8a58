/*
 * Stand-in for the platform's disabled-algorithm constraints, which no
 * registry serves: a plain list of disabled algorithm names. It evaluates
 * no constraints: an entry with words after the name (such as
 * "RSA keySize < 1024") is left out, and blank entries match nothing.
 */
package com.ibm.security.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DisabledAlgorithmConstraints implements AlgorithmConstraints {

    protected final AlgorithmDecomposer decomposer;

    private final String[] disabledAlgorithms;

    /**
     * Reads the comma-separated list of the java.security property.
     */
    public DisabledAlgorithmConstraints(String securityPropertyName, AlgorithmDecomposer decomposer) {
        this(split(Security.getProperty(securityPropertyName)), decomposer);
    }

    public DisabledAlgorithmConstraints(String[] algorithms, AlgorithmDecomposer decomposer) {
        List<String> names = new ArrayList<String>();
        for (String algorithm : algorithms) {
            String name = algorithm.trim();
            if (!name.contains(" ")) {
                names.add(name);
            }
        }
        this.disabledAlgorithms = names.toArray(new String[0]);
        this.decomposer = decomposer;
    }

    private static String[] split(String property) {
        return property == null ? new String[0] : property.split(",");
    }

    /**
     * @return false when the algorithm or one of its parts is one of the algorithms.
     */
    protected boolean checkAlgorithm(String[] algorithms, String algorithm, AlgorithmDecomposer decomposer) {
        Set<String> parts = decomposer.decompose(algorithm);
        parts.add(algorithm);
        for (String disabled : algorithms) {
            if (disabled.trim().isEmpty()) {
                continue;
            }
            for (String part : parts) {
                if (disabled.equalsIgnoreCase(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean checkConstraints(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        if (algorithm != null && !algorithm.isEmpty()
                && !checkAlgorithm(disabledAlgorithms, algorithm, decomposer)) {
            return false;
        }
        return key == null || checkAlgorithm(disabledAlgorithms, key.getAlgorithm(), decomposer);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        return checkAlgorithm(disabledAlgorithms, algorithm, decomposer);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return checkConstraints(primitives, "", key, null);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        return checkConstraints(primitives, algorithm, key, parameters);
    }
}
